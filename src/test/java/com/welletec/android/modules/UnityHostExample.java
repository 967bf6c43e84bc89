/*
 * Runs one scripted session, as the game would. It builds the trunk's activity, defines a player
 * with an icon, two achievements and one leaderboard, then makes each plug-in call in turn. Every
 * call goes through unity(), which runs it on a looper thread of its own, drains the main looper
 * and prints only what is new since the previous call. It relies on the static defaults of
 * GoogleApiAvailability and LifecycleActorList, since it resets nothing.
 */
package com.welletec.android.modules;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.welletec.fatapptrunk.FatAppTrunkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Plays the game's part, as Unity would: launches the trunk's activity, sets up the Play games
 * stand-in, calls the plug-in from a thread of its own and prints what reached the game and each
 * screen started. It asserts nothing. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample
{
    /**
     * The index of the first log item not yet printed. It persists across calls, so each call
     * prints only its own messages.
     */
    private int mPrinted = 0;
    private ShadowActivity mActivity;

    @Test
    public void playTheGame() throws Exception
    {
        // setup() runs create, start and resume before the player is defined. Games.gPlayer must
        // be set before Awake, because connect() decides by it.
        FatAppTrunkActivity activity = Robolectric.buildActivity(FatAppTrunkActivity.class).setup().get();
        mActivity = shadowOf(activity);

        // A 2x2 blue PNG in the cache, so the success message carries a Base64 icon.
        Bitmap icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        File file = new File(activity.getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Games.gPlayer = new Player("player-1", "Ann", Uri.fromFile(file));
        Achievements.gDefined.put("first-win", new Achievement("first-win", Achievement.TYPE_STANDARD, 0));
        Achievements.gDefined.put("ten-wins", new Achievement("ten-wins", Achievement.TYPE_INCREMENTAL, 10));
        Leaderboards.gScores.put("high-scores", new ArrayList<Long>());

        unity("Awake(true)", () -> c.Awake(true));
        unity("SubmitScore(high-scores, 1200, 1)", () -> c.SubmitScore("high-scores", 1200, 1));
        unity("SubmitAchievement(first-win, 100)", () -> c.SubmitAchievement("first-win", 100.0));
        // The ids and the percentages are parallel lists: 100 for "first-win" and 30% of the 10
        // steps of "ten-wins".
        unity("SubmitAchievementsBatch(first-win,ten-wins; 100,30)", () -> c.SubmitAchievementsBatch("first-win,ten-wins", "100,30"));
        unity("StartAchievementsActivity()", c::StartAchievementsActivity);
        unity("StartLeaderboardActivity(high-scores)", () -> c.StartLeaderboardActivity("high-scores"));
        unity("StartSignOut()", c::StartSignOut);
    }

    /** Makes one call from the game's own looper thread, lets the main looper answer, and prints. */
    private void unity(String call, final Runnable body) throws InterruptedException
    {
        // The main looper is drained while the thread runs, then once more for its last posts.
        Thread thread = new Thread(() ->
        {
            Looper.prepare();
            body.run();
        });
        thread.start();
        while (thread.isAlive())
        {
            shadowOf(getMainLooper()).idle();
            thread.join(10);
        }
        shadowOf(getMainLooper()).idle();

        System.out.println("game calls " + call);
        java.util.List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; mPrinted < messages.size(); ++mPrinted)
        {
            System.out.println("  game receives " + messages.get(mPrinted).msg);
        }
        ShadowActivity.IntentForResult screen;
        // Each started screen is taken off the record, most recent first, until null.
        while ((screen = mActivity.getNextStartedActivityForResult()) != null)
        {
            System.out.println("  screen started: " + screen.intent.getAction() + " for result " + screen.requestCode);
        }
    }
}
