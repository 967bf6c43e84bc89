package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play games services' leaderboards. gScores holds the scores submitted to
 * each leaderboard the game defines; a score for any other id fails.
 */
public class Leaderboards
{
    public static final Map<String, List<Long>> gScores = new HashMap<>();

    public static class SubmitScoreResult extends Result
    {
        SubmitScoreResult(Status status)
        {
            super(status);
        }
    }

    /**
     * The scoreTag is dropped and the result carries only a status, while Play services stores the
     * tag with the score and reports submission data.
     */
    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score, String scoreTag)
    {
        List<Long> scores = gScores.get(leaderboardId);
        if (scores == null)
        {
            return new PendingResult<>(new SubmitScoreResult(new Status(GamesStatusCodes.STATUS_INTERNAL_ERROR)));
        }
        scores.add(score);
        return new PendingResult<>(new SubmitScoreResult(new Status(GamesStatusCodes.STATUS_OK)));
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
    {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }
}
