package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Stand-in for Google Play games services, kept in this process. gPlayer is the signed-in player,
 * null when nobody is signed in; the achievements and leaderboards the game defines are in
 * Achievements.gDefined and Leaderboards.gScores.
 */
public final class Games
{
    public static final String API = "games";
    public static final String SCOPE_GAMES = "games";

    public static Player gPlayer;

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    public static final class Players
    {
        public static Player getCurrentPlayer(GoogleApiClient client)
        {
            return gPlayer;
        }
    }

    public static void signOut(GoogleApiClient client)
    {
        gPlayer = null;
    }
}
