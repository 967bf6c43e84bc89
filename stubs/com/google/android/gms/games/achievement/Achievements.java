package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play games services' achievements. gDefined holds the achievements the
 * game defines, by id; unlock and setSteps record against them and ignore unknown ids.
 */
public class Achievements
{
    public static final Map<String, Achievement> gDefined = new LinkedHashMap<>();

    public static class LoadAchievementsResult extends Result
    {
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements)
        {
            super(status);
            mAchievements = achievements;
        }

        public AchievementBuffer getAchievements()
        {
            return mAchievements;
        }
    }

    /**
     * Answers at once with success and every defined achievement, ignoring client and forceReload,
     * where Play services loads asynchronously and can fail; the buffer holds the live gDefined
     * objects.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        AchievementBuffer buffer = new AchievementBuffer();
        buffer.addAll(gDefined.values());
        return new PendingResult<>(new LoadAchievementsResult(new Status(GamesStatusCodes.STATUS_OK), buffer));
    }

    public void unlock(GoogleApiClient client, String id)
    {
        Achievement achievement = gDefined.get(id);
        if (achievement != null)
        {
            achievement.unlocked = true;
        }
    }

    public void setSteps(GoogleApiClient client, String id, int numSteps)
    {
        // Steps never go down, and reaching the total unlocks the achievement.
        Achievement achievement = gDefined.get(id);
        if (achievement != null)
        {
            achievement.currentSteps = Math.max(achievement.currentSteps, Math.min(numSteps, achievement.getTotalSteps()));
            achievement.unlocked |= achievement.currentSteps == achievement.getTotalSteps();
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
