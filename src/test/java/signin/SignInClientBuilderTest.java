/*
 * Checks that SignInClientBuilder.buildClient, given the application, the main looper, settings
 * with an account name, default SignInOptions and empty callbacks, returns a SignInClient.
 */
package signin;

import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.ClientSettings;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInClientBuilderTest {

    @Test
    public void builderBuildsTheSignInClient() {
        Api.Client client = new SignInClientBuilder().buildClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(),
                new ClientSettings("watchmaker@example.com"), SignInOptions.DEFAULT,
                new GoogleApiClient.ConnectionCallbacks() { }, result -> { });
        assertTrue(client instanceof SignInClient);
    }
}
