/*
 * Exposes the access token string that a social sign-in reports.
 */
package games.my.mrgs.authentication;

public interface MRGSAccessToken {

    String getAccessToken();
}
