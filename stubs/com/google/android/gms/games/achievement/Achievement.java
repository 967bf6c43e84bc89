package com.google.android.gms.games.achievement;

/**
 * Stand-in for Google Play games services: an achievement the game defines, standard or
 * incremental, with what the player has reached in it.
 */
public class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mAchievementId;
    private final int mType;
    private final int mTotalSteps;

    public boolean unlocked = false;
    public int currentSteps = 0;

    public Achievement(String achievementId, int type, int totalSteps)
    {
        mAchievementId = achievementId;
        mType = type;
        mTotalSteps = totalSteps;
    }

    public String getAchievementId()
    {
        return mAchievementId;
    }

    public int getType()
    {
        return mType;
    }

    public int getTotalSteps()
    {
        return mTotalSteps;
    }
}
