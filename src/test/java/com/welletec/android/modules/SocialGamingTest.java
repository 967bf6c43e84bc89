/*
 * These tests call the plug-in's entry points on c and drive the trunk's activity through
 * Robolectric. setUp resets the static state and builds a fresh activity. The helpers then run
 * calls the way the game makes them, drain the main looper with idle() and read back what was
 * logged under the tag "Unity" and the sign-in preferences. GoogleApiClient and PendingResult
 * deliver their answers through posts to the main looper, so a step that triggers them needs
 * idle() before its assertions.
 */
package com.welletec.android.modules;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.welletec.fatapptrunk.FatAppTrunkActivity;
import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.lifecycle.LifecycleActorList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the plug-in, driven through c and the trunk's activity as the game joins them,
 * against the Play games stand-in. Messages to the game are read where the Unity stand-in logs
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialGamingTest
{
    /**
     * The tests append the player's id, name and icon to this prefix, separated by commas, for
     * example "p1,Ann,null".
     */
    private static final String SUCCESS = "GoogleServicesManager.onAuthenticationSuccess: ";

    private ActivityController<FatAppTrunkActivity> mController;
    private ShadowActivity mActivity;

    /**
     * The statics are reset before setup(), because setup() runs onCreate and onStart, and those
     * reach whichever gActors list is current at that moment.
     */
    @Before
    public void setUp()
    {
        // static state lives on between tests that share a sandbox
        Lifecycle.gActors = new LifecycleActorList();
        c.mGoogleApiClient = null;
        c.mAchievementSteps = null;
        c.mLoadAchievementsPendingResult = null;
        FatAppSocialGaming.getInstance().onSignInCanceled();
        GoogleApiAvailability.gAvailabilityCode = ConnectionResult.SUCCESS;
        // A player with no icon, so GoogleApiClient.connect() succeeds. Its answer depends only on
        // whether Games.gPlayer is null.
        Games.gPlayer = new Player("p1", "Ann", null);
        Achievements.gDefined.clear();
        Achievements.gDefined.put("std", new Achievement("std", Achievement.TYPE_STANDARD, 0));
        // "inc" has 10 total steps. Later assertions are based on that number, for example 33.3%
        // giving 3 steps.
        Achievements.gDefined.put("inc", new Achievement("inc", Achievement.TYPE_INCREMENTAL, 10));
        Leaderboards.gScores.clear();
        // "board" is the only known leaderboard, so any other id is expected to fail.
        Leaderboards.gScores.put("board", new ArrayList<Long>());

        // setup() runs create, start and resume. Lifecycle's fields are therefore set, and the
        // actor list is marked as created and started.
        mController = Robolectric.buildActivity(FatAppTrunkActivity.class).setup();
        mActivity = shadowOf(mController.get());
    }

    /** Calls Awake from a looper thread of its own, as Unity does, while the main looper runs. */
    private void awake(final boolean autoStartSignInFlow) throws InterruptedException
    {
        // The call runs on a thread with a Looper of its own, as the game's thread has. The main
        // looper is drained every 10 ms while that thread is alive, so work posted to it is
        // handled during the wait. The final idle handles what was posted last.
        Thread unity = new Thread(() ->
        {
            Looper.prepare();
            c.Awake(autoStartSignInFlow);
        });
        unity.start();
        while (unity.isAlive())
        {
            idle();
            unity.join(10);
        }
        idle();
    }

    private static void idle()
    {
        // This runs every task that is due on the main looper, including connect() answers and
        // PendingResult callbacks.
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> messages()
    {
        List<String> messages = new ArrayList<>();
        // The log items come in the order they were logged. With none logged, the list is empty.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String lastMessage()
    {
        List<String> messages = messages();
        // Returns null when nothing has been logged, so an equality assertion against an expected
        // message fails rather than throwing.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    private SharedPreferences prefs()
    {
        return mController.get().getSharedPreferences("ffgoogleservicesmanager", Activity.MODE_PRIVATE);
    }

    private int canceledSignIns()
    {
        // Returns 0 when the key has never been written.
        return prefs().getInt("canceledSignInCounter", 0);
    }

    private void restartActivity()
    {
        // The stop and the start are both forwarded to the actor list. idle() then lets any
        // reconnect answer arrive.
        mController.stop();
        mController.start();
        idle();
    }

    private static int startedForResult(ShadowActivity activity)
    {
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // getNextStartedActivityForResult takes the most recent started activity off the record.
        // -1 means that none is left.
        return started == null ? -1 : started.requestCode;
    }

    @Test
    public void awakeSignsInAndReportsThePlayerWithTheIconAsPng() throws Exception
    {
        // A 3x2 red PNG is written to the cache so the player's icon URI points at a real file.
        // The assertions check that the reported text decodes back to width 3 and red at pixel
        // (1,1).
        Bitmap icon = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        File file = new File(mController.get().getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Games.gPlayer = new Player("p1", "Ann", Uri.fromFile(file));

        awake(true);

        List<String> messages = messages();
        assertEquals("GoogleServicesManager.refreshSignInState: 1", messages.get(0));
        assertTrue(messages.get(1).startsWith(SUCCESS + "p1,Ann,"));
        byte[] png = Base64.decode(messages.get(1).substring((SUCCESS + "p1,Ann,").length()), Base64.DEFAULT);
        // 0x89 followed by "PNG" is the standard signature that opens every PNG file.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(1, 1));
        // Exactly two messages are expected: the sign-in state and the success message.
        assertEquals(2, messages.size());
        // The step counts are expected to match setUp: 10 for "inc" and 0 for the standard
        // achievement.
        assertEquals(Integer.valueOf(10), c.mAchievementSteps.get("inc"));
        assertEquals(Integer.valueOf(0), c.mAchievementSteps.get("std"));
    }

    @Test
    public void aMissingOrUnreadableIconIsReportedAsNull() throws Exception
    {
        awake(true);
        assertEquals(SUCCESS + "p1,Ann,null", lastMessage());

        // A file URI that does not exist is expected to give "null" as well.
        Games.gPlayer = new Player("p2", "Bob", Uri.fromFile(new File("/nonexistent/icon.png")));
        // The disconnect is needed first, because connect() returns without doing anything while
        // the client is connected or connecting.
        c.mGoogleApiClient.disconnect();
        c.StartSignIn();
        idle();
        assertEquals(SUCCESS + "p2,Bob,null", lastMessage());
    }

    @Test
    public void withoutPlayServicesAwakeShowsAnErrorDialogAndTheEntryPointsDoNothing() throws Exception
    {
        // SERVICE_MISSING is one of the four codes for which getErrorDialog returns a dialog.
        GoogleApiAvailability.gAvailabilityCode = ConnectionResult.SERVICE_MISSING;

        awake(true);
        c.StartSignIn();
        c.SubmitScore("board", 1, 0);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(c.mGoogleApiClient);
        assertTrue(messages().isEmpty());

        // an error that the player can't resolve has no dialog to show
        GoogleApiAvailability.gAvailabilityCode = ConnectionResult.INTERNAL_ERROR;
        // This is called directly on the test thread, with no idle. INTERNAL_ERROR gets a null
        // dialog from getErrorDialog.
        c.Awake(true);
        assertNull(c.mGoogleApiClient);
    }

    @Test
    public void aFailedSignInReportsFailureAndStartsTheResolution() throws Exception
    {
        // With no player, connect() fails with SIGN_IN_REQUIRED and a resolution intent. The
        // resolution is expected to be started for the sign-in request code.
        Games.gPlayer = null;
        awake(true);

        assertEquals(Arrays.asList("GoogleServicesManager.refreshSignInState: 0",
                "GoogleServicesManager.onAuthenticationFailed: "), messages());
        ShadowActivity.IntentForResult resolution = mActivity.getNextStartedActivityForResult();
        assertEquals(c.signInRequestCode, resolution.requestCode);

        // the player signs in on the resolution's screen
        Games.gPlayer = new Player("p1", "Ann", null);
        // The result reaches the activity's onActivityResult, which forwards it to the actors.
        // idle() lets the new connect answer arrive.
        mActivity.receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(SUCCESS + "p1,Ann,null", lastMessage());
    }

    @Test
    public void aCanceledResolutionStopsAutoSignInUntilStartSignIn() throws Exception
    {
        Games.gPlayer = null;
        awake(true);
        ShadowActivity.IntentForResult resolution = mActivity.getNextStartedActivityForResult();
        mActivity.receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        // The cancel is expected to raise the stored counter from 0 to 1.
        assertEquals(1, canceledSignIns());

        // the next start makes no attempt of its own
        Games.gPlayer = new Player("p1", "Ann", null);
        // recreate() destroys the activity and creates it again. Only the two earlier messages
        // remain, so no sign-in is attempted even though a player is now available.
        mController.get().recreate();
        idle();
        assertEquals(2, messages().size());

        // An explicit StartSignIn is expected to reset the counter to 0 and connect.
        c.StartSignIn();
        idle();
        assertEquals(0, canceledSignIns());
        assertEquals(SUCCESS + "p1,Ann,null", lastMessage());
    }

    @Test
    public void aFailedResolutionShowsTheSignInError() throws Exception
    {
        Games.gPlayer = null;
        awake(true);
        ShadowActivity.IntentForResult resolution = mActivity.getNextStartedActivityForResult();
        // RESULT_FIRST_USER is neither OK nor canceled. It is expected to show a dialog and leave
        // the counter at 0.
        mActivity.receiveResult(resolution.intent, Activity.RESULT_FIRST_USER, null);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, canceledSignIns());
    }

    @Test
    public void awakeWithoutAutoSignInWaitsForStartSignIn() throws Exception
    {
        awake(false);
        // After a stop and start, still nothing is expected to reach the game.
        restartActivity();
        assertTrue(messages().isEmpty());

        c.StartSignIn();
        idle();
        assertEquals(SUCCESS + "p1,Ann,null", lastMessage());
    }

    @Test
    public void startSignOutSignsOutAndStopsAutoSignIn() throws Exception
    {
        awake(true);
        c.StartSignOut();
        idle();

        // After sign-out, Games.gPlayer is expected to be null and the client disconnected, and
        // the counter is expected to rise to 1.
        assertNull(Games.gPlayer);
        assertFalse(c.mGoogleApiClient.isConnected());
        assertEquals("GoogleServicesManager.refreshSignInState: 0", lastMessage());
        assertEquals(1, canceledSignIns());
    }

    @Test
    public void scoresAreSubmittedToKnownLeaderboardsOnly() throws Exception
    {
        awake(true);
        // The message is expected to carry the leaderboard id and the score, 42, but not the third
        // argument, 7.
        c.SubmitScore("board", 42, 7);
        idle();
        assertEquals("GoogleServicesManager.onSubmitScoreSuccess: board,42", lastMessage());
        assertEquals(Arrays.asList(42L), Leaderboards.gScores.get("board"));

        c.SubmitScore("unknown", 5, 0);
        idle();
        assertEquals("GoogleServicesManager.onSubmitScoreFailed: ", lastMessage());
    }

    @Test
    public void submitAchievementUnlocksAStandardOneAndReportsOnce() throws Exception
    {
        awake(true);
        // 99.0 is expected not to unlock the achievement; only 100.0 does.
        c.SubmitAchievement("std", 99.0);
        assertFalse(Achievements.gDefined.get("std").unlocked);

        c.SubmitAchievement("std", 100.0);
        assertTrue(Achievements.gDefined.get("std").unlocked);
        // The percentage is reported with six decimals.
        assertEquals("GoogleServicesManager.onAchievementProgressChanged: std,100.000000", lastMessage());
    }

    @Test
    public void incrementalStepsAreRoundedClampedAndNeverZero() throws Exception
    {
        awake(true);
        Achievement inc = Achievements.gDefined.get("inc");
        int before = messages().size();

        // 33.3% of 10 steps is 3.33, which is expected to become 3 steps.
        c.SubmitAchievement("inc", 33.3);
        assertEquals(3, inc.currentSteps);
        c.SubmitAchievement("inc", 5.0);
        // Together, the first two calls are expected to add exactly one message.
        assertEquals(before + 1, messages().size());
        // 250% is expected to stop at all 10 steps and report 100.
        c.SubmitAchievement("inc", 250.0);
        assertEquals(10, inc.currentSteps);
        assertEquals("GoogleServicesManager.onAchievementProgressChanged: inc,100.000000", lastMessage());
    }

    @Test
    public void aBatchSubmitsEachIdAndReportsOnce() throws Exception
    {
        awake(true);
        int before = messages().size();

        // The ids and the percentages are parallel comma-separated lists. For "inc", 50% of 10
        // steps gives 5 steps. The whole batch is expected to add one message, and empty lists are
        // expected to add none.
        c.SubmitAchievementsBatch("std,inc", "100,50");
        assertTrue(Achievements.gDefined.get("std").unlocked);
        assertEquals(5, Achievements.gDefined.get("inc").currentSteps);
        assertEquals(before + 1, messages().size());

        c.SubmitAchievementsBatch("", "");
        assertEquals(before + 1, messages().size());
    }

    @Test
    public void achievementsBeforeTheirInfoIsLoadedAreDropped() throws Exception
    {
        awake(true);
        // Clearing the steps map makes both submits expected to change nothing.
        c.mAchievementSteps = null;

        c.SubmitAchievement("std", 100.0);
        c.SubmitAchievementsBatch("std", "100");
        assertFalse(Achievements.gDefined.get("std").unlocked);
    }

    @Test
    public void theScreensStartForTheirResults() throws Exception
    {
        awake(true);
        // Both screens are started. The record then gives the leaderboard first and the
        // achievements screen second.
        c.StartAchievementsActivity();
        c.StartLeaderboardActivity("board");
        idle();

        // the latest comes first
        ShadowActivity.IntentForResult leaderboard = mActivity.getNextStartedActivityForResult();
        assertEquals(FatAppSocialGaming.leaderboardRequestCode, leaderboard.requestCode);
        // The leaderboard id is expected in the "leaderboardId" extra.
        assertEquals("board", leaderboard.intent.getStringExtra("leaderboardId"));
        assertEquals(FatAppSocialGaming.achievementRequestCode, startedForResult(mActivity));
    }

    @Test
    public void aQueuedScreenIsShownOnceAfterSignInAndDroppedAfterACancel() throws Exception
    {
        Games.gPlayer = null;
        // Without auto sign-in and with no player, asking for a screen is expected to start the
        // sign-in resolution instead.
        awake(false);
        c.StartAchievementsActivity();
        idle();
        ShadowActivity.IntentForResult resolution = mActivity.getNextStartedActivityForResult();
        assertEquals(c.signInRequestCode, resolution.requestCode);
        mActivity.receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);

        Games.gPlayer = new Player("p1", "Ann", null);
        c.StartLeaderboardActivity("board");
        idle();
        // Once a player is available, the leaderboard screen is expected to start.
        assertEquals(FatAppSocialGaming.leaderboardRequestCode, startedForResult(mActivity));

        c.mGoogleApiClient.disconnect();
        c.StartSignIn();
        idle();
        // A later sign-in is expected to start no queued screen after the cancel.
        assertEquals(-1, startedForResult(mActivity));
    }

    @Test
    public void signingOutInsideAScreenStopsAutoSignIn() throws Exception
    {
        awake(true);
        c.StartLeaderboardActivity("board");
        idle();
        ShadowActivity.IntentForResult leaderboard = mActivity.getNextStartedActivityForResult();

        // A result of 10001 from the screen is expected to raise the counter to 1 and to leave the
        // client disconnected after a restart.
        mActivity.receiveResult(leaderboard.intent, 10001, null);
        assertEquals(1, canceledSignIns());
        restartActivity();
        assertFalse(c.mGoogleApiClient.isConnected());
    }

    @Test
    public void stopDisconnectsAndDestroyClearsTheClient() throws Exception
    {
        awake(true);
        // A stop is expected to disconnect the client, and a destroy to clear it. After that,
        // calls to the entry points are expected to log nothing.
        mController.stop();
        assertFalse(c.mGoogleApiClient.isConnected());

        mController.destroy();
        assertNull(c.mGoogleApiClient);
        int before = messages().size();
        c.SubmitScore("board", 1, 0);
        c.StartSignIn();
        idle();
        assertEquals(before, messages().size());
    }
}
