/*
 * Gives access to the achievements and leaderboards of a games sign-in.
 */
package games.my.mrgs.authentication;

public interface MRGSGames {

    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
