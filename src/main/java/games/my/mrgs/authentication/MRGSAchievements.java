/*
 * Marker type without methods, returned by MRGSGames.getAchievements.
 */
package games.my.mrgs.authentication;

public interface MRGSAchievements {
}
