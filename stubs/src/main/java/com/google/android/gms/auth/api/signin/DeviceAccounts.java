/*
 * Stand-in for the Google accounts that Google Play services hold on a user's device. The
 * sign-in, authorization and credential stand-ins share it; a test or the example fills it as a
 * user's device would hold it and plays the user's choices on the sign-in screens.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.games.Player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceAccounts {

    /** Extra of a sign-in screen's result: the account the user picked. */
    public static final String EXTRA_ACCOUNT_ID = "stub.account_id";

    private static final class Entry {
        final GoogleSignInAccount account;
        final Player player;
        final Set<String> grantedScopes = new HashSet<>();
        final Set<String> authorizedClients = new HashSet<>();
        String accessToken;

        Entry(GoogleSignInAccount account, Player player) {
            this.account = account;
            this.player = player;
        }
    }

    private static final Map<String, Entry> accounts = new LinkedHashMap<>();
    private static String signedInId;
    private static String pickedId;
    private static final List<String> clearRequests = new ArrayList<>();

    private DeviceAccounts() {
    }

    /** The device holds this account; player is its Play Games profile, or null. */
    public static synchronized void add(GoogleSignInAccount account, Player player) {
        accounts.put(account.getId(), new Entry(account, player));
    }

    /** The account the user picks on the next sign-in UI; null: the user picks none. */
    public static synchronized void userPicks(String accountId) {
        pickedId = accountId;
    }

    /** What a sign-in or consent screen started with this intent returns when the user picks. */
    public static synchronized Intent screenResult(Intent screenIntent) {
        Intent result = new Intent();
        if (screenIntent.getExtras() != null) {
            result.putExtras(screenIntent.getExtras());
        }
        if (pickedId != null) {
            result.putExtra(EXTRA_ACCOUNT_ID, pickedId);
        }
        return result;
    }

    public static synchronized void reset() {
        accounts.clear();
        signedInId = null;
        pickedId = null;
        clearRequests.clear();
    }

    /** How many times an app asked to clear its credential state. */
    public static synchronized int clearRequestCount() {
        return clearRequests.size();
    }

    public static synchronized GoogleSignInAccount account(String accountId) {
        Entry entry = accounts.get(accountId);
        return entry == null ? null : entry.account;
    }

    public static synchronized boolean holdsAccounts() {
        return !accounts.isEmpty();
    }

    public static synchronized String pickedAccountId() {
        return pickedId;
    }

    public static synchronized Player player(String accountId) {
        Entry entry = accounts.get(accountId);
        return entry == null ? null : entry.player;
    }

    public static synchronized String signedInId() {
        return signedInId != null && accounts.containsKey(signedInId) ? signedInId : null;
    }

    /** Signs the account in for the app and records that it authorized the client id. */
    public static synchronized void signIn(String accountId, String clientId) {
        signedInId = accountId;
        if (clientId != null) {
            accounts.get(accountId).authorizedClients.add(clientId);
        }
    }

    public static synchronized void signOut() {
        signedInId = null;
    }

    public static synchronized void clearCredentialState(String packageName) {
        clearRequests.add(packageName);
        signedInId = null;
    }

    public static synchronized List<String> accountsAuthorizing(String clientId) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : accounts.entrySet()) {
            if (entry.getValue().authorizedClients.contains(clientId)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /** Grants the scopes to the app and returns the account's access token. */
    public static synchronized String grant(String accountId, Set<String> scopes) {
        Entry entry = accounts.get(accountId);
        entry.grantedScopes.addAll(scopes);
        if (entry.accessToken == null) {
            entry.accessToken = "at-" + UUID.randomUUID();
        }
        signedInId = accountId;
        return entry.accessToken;
    }

    /** The access token when the signed-in account granted all the scopes, else null. */
    public static synchronized String tokenFor(Set<String> scopes) {
        String id = signedInId();
        if (id == null || !accounts.get(id).grantedScopes.containsAll(scopes)) {
            return null;
        }
        return accounts.get(id).accessToken;
    }

    /** An ID token for the account: a header.payload.signature JWT that expires in an hour. */
    public static String mintIdToken(GoogleSignInAccount account, String audience) {
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("sub", account.getId())
                    .put("aud", audience)
                    .put("email", account.getEmail())
                    .put("name", account.getDisplayName())
                    .put("exp", System.currentTimeMillis() / 1000 + 3600);
            return encode("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + "."
                    + encode(UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

}
