package signin;

/**
 * Tags SignInOptions' full constructor; never instantiated.
 */
final class OptionsMarker {
    private OptionsMarker() {
    }
}
