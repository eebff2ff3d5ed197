/*
 * Stand-in for the device's credential provider (Google Play services), backed by
 * DeviceAccounts. A host app names it in its manifest as androidx.credentials does for the real
 * one (meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY of a service).
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.api.signin.DeviceAccounts;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.List;
import java.util.concurrent.Executor;

public class PlayServicesCredentialProvider implements CredentialProvider {

    private final Context context;

    public PlayServicesCredentialProvider(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    /**
     * A GetGoogleIdOption that filters by authorized accounts gets an account that already
     * authorized its client; otherwise, and for GetSignInWithGoogleOption, the account the user
     * picks.
     */
    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            String clientId;
            String accountId;
            if (option instanceof GetGoogleIdOption) {
                GetGoogleIdOption idOption = (GetGoogleIdOption) option;
                clientId = idOption.getServerClientId();
                if (idOption.getFilterByAuthorizedAccounts()) {
                    List<String> authorized = DeviceAccounts.accountsAuthorizing(clientId);
                    accountId = authorized.isEmpty() ? null : authorized.get(0);
                } else {
                    accountId = DeviceAccounts.pickedAccountId();
                }
            } else if (option instanceof GetSignInWithGoogleOption) {
                clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                accountId = DeviceAccounts.pickedAccountId();
                // With no account on the device there is nothing to pick: no credential.
                if (accountId == null && DeviceAccounts.holdsAccounts()) {
                    executor.execute(() -> callback.onError(new GetCredentialCancellationException("The user picked no account")));
                    return;
                }
            } else {
                continue;
            }
            GoogleSignInAccount account = accountId == null ? null : DeviceAccounts.account(accountId);
            if (account != null) {
                DeviceAccounts.signIn(accountId, clientId);
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(account.getEmail())
                        .setIdToken(DeviceAccounts.mintIdToken(account, clientId))
                        .setDisplayName(account.getDisplayName())
                        .build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        DeviceAccounts.clearCredentialState(context.getPackageName());
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not supported")));
    }
}
