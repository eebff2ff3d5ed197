/*
 * Tests login with credentialSignIn true, which goes through androidx.credentials. start()
 * disables the framework credential service and registers a service whose metadata names a
 * provider class, then starts the service. Tests vary the account state (signed in, picked,
 * neither, no accounts at all) or use NoExpProvider for a token without exp. Login yields the
 * account email as the user id and an ID token, and the token's expiry is published to MRGSSocial.
 */
package games.my.mrgs.authentication.google.signin.internal.credentials;

import static games.my.mrgs.test.Android.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.PlayServicesCredentialProvider;
import com.google.android.gms.auth.api.signin.DeviceAccounts;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.test.Android;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialsImplTest {

    /**
     * credentialSignIn true selects this mode, which reports the login social id
     * google_credentials.
     */
    private static final String SETTINGS = "{\"GoogleGames\":{\"enable\":true,\"clientId\":\"client-1\",\"credentialSignIn\":true}}";

    private final Android.LoginResult callback = new Android.LoginResult();
    private final AtomicReference<Credentials> credentials = callback.credentials;
    private final AtomicReference<MRGSError> error = callback.error;

    @Before
    public void setUp() {
        DeviceAccounts.reset();
        DeviceAccounts.add(new GoogleSignInAccount("1001", "ann@example.com", "Ann"), null);
    }

    /** The host's part: no framework credential service, and the provider named in the manifest. */
    private void start(Class<? extends CredentialProvider> provider) throws Exception {
        // With the framework service marked unavailable, the library looks for a provider declared
        // among the app's services.
        ShadowServiceManager.setServiceAvailability("credential", false);
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo service = new ServiceInfo();
        service.packageName = app.getPackageName();
        service.name = provider.getName() + "Service";
        service.applicationInfo = app.getApplicationInfo();
        service.metaData = new Bundle();
        // The provider's class name goes under this metadata key; the library creates the provider
        // through its Context constructor.
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", provider.getName());
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        Android.start(SETTINGS);
    }

    @Test
    public void authorizedAccountLogsIn() throws Exception {
        // An account already signed in for client-1 lets the provider answer without a chooser.
        DeviceAccounts.signIn("1001", "client-1");
        start(PlayServicesCredentialProvider.class);
        MRGSGoogleSignIn.getInstance().login(callback);
        Credentials result = await(credentials);
        // In this mode the user id is the account email, not the account id or a player id.
        assertEquals("ann@example.com", result.getUserId());
        assertEquals(3, result.getAccessToken().getAccessToken().split("\\.").length);
        long expiration = MRGSSocial.getUserInfo().getLong("expirationDate");
        // expirationDate is in seconds, about one hour past now, and the 60-second window allows
        // for run time. For example, now at 1,000,000 s should give close to 1,003,600.
        assertTrue(Math.abs(expiration - (System.currentTimeMillis() / 1000 + 3600)) < 60);
        assertEquals("google_credentials", MRGSSocial.getLoginSocialId());
    }

    @Test
    public void withoutAuthorizedAccountTheUserPicksOne() throws Exception {
        // There is no prior sign-in, so login succeeds only because a pick of account 1001 is
        // recorded.
        DeviceAccounts.userPicks("1001");
        start(PlayServicesCredentialProvider.class);
        MRGSGoogleSignIn.getInstance().login(callback);
        assertEquals("ann@example.com", await(credentials).getUserId());
    }

    @Test
    public void noAccountGivesError() throws Exception {
        // With the account neither signed in nor picked, login reports an error and sets no
        // credentials.
        start(PlayServicesCredentialProvider.class);
        MRGSGoogleSignIn.getInstance().login(callback);
        await(error);
        assertNull(credentials.get());
    }

    @Test
    public void deviceWithoutAccountsGivesError() throws Exception {
        // Removes the account added in setUp, which leaves the device with no accounts.
        DeviceAccounts.reset();
        start(PlayServicesCredentialProvider.class);
        MRGSGoogleSignIn.getInstance().login(callback);
        await(error);
        assertNull(credentials.get());
    }

    @Test
    public void tokenWithoutExpGivesExpirationZero() throws Exception {
        start(NoExpProvider.class);
        MRGSGoogleSignIn.getInstance().login(callback);
        await(credentials);
        // A token without exp is stored as expiration 0 rather than left out, which the -1 default
        // would expose.
        assertEquals(0, MRGSSocial.getUserInfo().getLong("expirationDate", -1));
    }

    @Test
    public void logoutClearsTheProviderState() throws Exception {
        DeviceAccounts.signIn("1001", "client-1");
        start(PlayServicesCredentialProvider.class);
        MRGSGoogleSignIn.getInstance().logout();
        // The clear request may arrive on another thread, so the test polls every 5 ms for up to 5
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (DeviceAccounts.clearRequestCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Exactly one clear request is sent, and no account stays signed in.
        assertEquals(1, DeviceAccounts.clearRequestCount());
        assertNull(DeviceAccounts.signedInId());
    }

    /** A provider whose ID token has no exp claim. */
    public static class NoExpProvider implements CredentialProvider {

        /**
         * The library creates a provider named in metadata through a constructor that takes a
         * Context.
         */
        public NoExpProvider(Context context) {
        }

        @Override
        public boolean isAvailableOnDevice() {
            return true;
        }

        @Override
        public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            // URL-safe Base64 without padding or line breaks, as JWT segments need; the payload
            // has only a sub claim.
            String payload = Base64.encodeToString("{\"sub\":\"1001\"}".getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId("ann@example.com").setIdToken("e30." + payload + ".c2ln").build();
            // The response is delivered through the executor the library supplied.
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        }

        @Override
        public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal, Executor executor,
                                       CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        }

        @Override
        public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                      CredentialManagerCallback<Void, ClearCredentialException> callback) {
        }
    }
}
