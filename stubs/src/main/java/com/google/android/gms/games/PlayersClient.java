/*
 * Stand-in for Google Play Games' PlayersClient, backed by DeviceAccounts.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.DeviceAccounts;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The Player of the account, when it is signed in and has a games profile. */
    public Task<Player> getCurrentPlayer() {
        if (!account.getId().equals(DeviceAccounts.signedInId())) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        Player player = DeviceAccounts.player(account.getId());
        if (player == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        return Tasks.forResult(player);
    }
}
