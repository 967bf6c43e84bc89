package com.google.android.gms.games.achievement;

import java.util.ArrayList;

/**
 * Stand-in for Google Play games services: the achievements of a load.
 */
public class AchievementBuffer extends ArrayList<Achievement>
{
    public void release()
    {
        clear();
    }
}
