package callbacks;

/**
 * Receives the outcome of a sign-in as a ConnectionResult status code.
 */
public interface SignInCallbacks {
    void onSignInResult(int statusCode);
}
