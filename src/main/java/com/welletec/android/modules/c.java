/*
 * Exposes static entry points through which the game uses Google Play Games: score and achievement
 * submission, sign-in and sign-out, and the two screens. Awake checks Play services availability
 * and registers a MyLifecycleActor. The actor builds the shared static mGoogleApiClient in
 * onCreate, connects in onStart, disconnects in onStop and nulls the client in onDestroy; every
 * public method returns early while the client is null. Connection outcomes go to
 * FatAppSocialGaming and, as UnityHelper messages, to GoogleServicesManager. A persisted count of
 * cancelled sign-ins decides whether sign-in starts automatically.
 */
package com.welletec.android.modules;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.UnityHelper;
import com.welletec.fatapptrunk.lifecycle.DefaultLifecycleActor;
import com.welletec.fatapptrunk.lifecycle.LifecycleActor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@Keep
public class c
{
    /**
     * Request codes for the sign-in resolution and the availability error dialog; onActivityResult
     * routes on signInRequestCode.
     */
    public static final int signInRequestCode = 262145;
    public static final int errorDialogRequestCode = 262146;

    protected static GoogleApiClient mGoogleApiClient;
    /**
     * Maps each achievement id to its total steps, with 0 for non-incremental achievements. It
     * stays null until the first successful load, and submissions are dropped until then.
     */
    protected static Map<String, Integer> mAchievementSteps;
    /**
     * Allows one onAchievementProgressChanged message per submit call. The submit methods set it,
     * and the first successful submission clears it.
     */
    protected static boolean mAchievementSendUnityMessageOnComplete;
    /**
     * Non-null while an achievement load is in flight, which stops requestAchievementInfo from
     * starting a second load.
     */
    protected static PendingResult<Achievements.LoadAchievementsResult> mLoadAchievementsPendingResult;

    // Number of cancelled sign-ins after which the sign-in flow is no longer started automatically.
    private final static int kCancellationsBeforeStoppingAutoSignIn = 1;

    /**
     * Private preferences file that keeps the cancelled sign-in counter across launches.
     */
    private static SharedPreferences getSharedPrefs()
    {
        return Lifecycle.gApplicationContext.getSharedPreferences("ffgoogleservicesmanager", Context.MODE_PRIVATE);
    }

    /**
     * Blocks the calling thread until the actor is registered on Lifecycle.gHandler, so the actor
     * exists when Awake returns. The caller must not be on the handler's own thread, because the
     * posted runnable could not run while it waits. When Play services is unavailable, no actor is
     * created, mGoogleApiClient stays null and every other entry point does nothing.
     */
    public static void Awake(boolean autoStartSignInFlow)
    {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        mAchievementSendUnityMessageOnComplete = true;

        final int availabilityCode = availability.isGooglePlayServicesAvailable(Lifecycle.gActivity);
        if (availabilityCode == ConnectionResult.SUCCESS)
        {
            final LifecycleActor actor = new MyLifecycleActor(autoStartSignInFlow);
            final Object monitor = new Object();
            final boolean[] ready = new boolean[]{false};

            Lifecycle.gHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Lifecycle.gActors.addActor(actor);

                    synchronized (monitor)
                    {
                        ready[0] = true;
                        monitor.notify();
                    }
                }
            });

            synchronized (monitor)
            {
                // The ready flag covers a notify that happens before the wait, and the loop also
                // absorbs spurious wakeups. An interrupt is only printed, and waiting continues.
                while (!ready[0])
                {
                    try
                    {
                        monitor.wait();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            // The dialog is shown only when one is returned for this availability code.
            Dialog dialog = availability.getErrorDialog(Lifecycle.gActivity, availabilityCode, errorDialogRequestCode);
            if (dialog != null)
            {
                dialog.show();
            }
        }
    }

    /**
     * Submits only while connected; otherwise the score is dropped without any message. ShowTag is
     * sent as the score tag in decimal text. On success the game receives the category and score
     * joined by a comma, for example category,1500.
     */
    public static void SubmitScore(final String category, final int score, int ShowTag)
    {
        if (mGoogleApiClient == null)
        {
            return;
        }

        if (mGoogleApiClient.isConnected())
        {
            Games.Leaderboards.submitScoreImmediate(mGoogleApiClient, category, score, Integer.toString(ShowTag))
                    .setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
                    {
                        @Override
                        public void onResult(Leaderboards.SubmitScoreResult submitScoreResult)
                        {
                            if (submitScoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
                            {
                                Log.d("FatApp", "Error when submitting score: " + submitScoreResult.getStatus());
                                UnityHelper.sendMessage("GoogleServicesManager", "onSubmitScoreFailed", "");
                            }
                            else
                            {
                                UnityHelper.sendMessage("GoogleServicesManager", "onSubmitScoreSuccess", category + "," + score);
                            }

                            // The result is released on both branches, after its status has been
                            // read.
                            submitScoreResult.release();
                        }
                    });
        }
    }

    /**
     * Turns a percentage into an unlock or a step count. Values above 100 are clamped to 100. Ids
     * missing from mAchievementSteps are treated as standard achievements.
     */
    private static void innerSubmitAchievement(String achievementId, double percentComplete)
    {
        if (percentComplete > 100.0)
        {
            percentComplete = 100.0;
        }

        int totalSteps = 0;
        if (mAchievementSteps.containsKey(achievementId))
        {
            totalSteps = mAchievementSteps.get(achievementId);
        }

        boolean success;
        if (totalSteps == 0)
        {
            // Standard achievement
            success = (percentComplete >= 100.0);

            if (success)
            {
                Games.Achievements.unlock(mGoogleApiClient, achievementId);
            }
        }
        else
        {
            // Incremental achievement; work out progress
            double newSteps = totalSteps;
            newSteps *= (percentComplete / 100.0);
            // The small bias lifts values just short of a whole step over it before truncation.
            // With 3 total steps, 33.333333 percent gives 0.99999999, and adding 0.01 makes
            // 1.0099, so 1 step. With 10 steps and 45 percent, 4.5 plus 0.01 truncates to 4.
            newSteps += 0.01f;
            int numNewSteps = (int) newSteps;
            // Progress below one whole step sends nothing and counts as no success; for example, 5
            // percent of 10 steps gives 0.51, which truncates to 0.
            success = (numNewSteps > 0);

            if (success)
            {
                Games.Achievements.setSteps(mGoogleApiClient, achievementId, numNewSteps);
            }
        }

        if (success)
        {
            // A null Locale formats without localisation, so the decimal separator is a point: 45
            // percent becomes the id, a comma and 45.000000.
            String message = achievementId + "," + String.format((Locale) null, "%f", percentComplete);
            if (mAchievementSendUnityMessageOnComplete)
            {
                UnityHelper.sendMessage("GoogleServicesManager", "onAchievementProgressChanged", message);
                mAchievementSendUnityMessageOnComplete = false;
            }
        }
    }

    public static void SubmitAchievement(String achievementId, double percentComplete)
    {
        if (mGoogleApiClient == null)
        {
            return;
        }

        // Re-armed before the early returns, so the next successful submission can notify the
        // game.
        mAchievementSendUnityMessageOnComplete = true;

        if (mAchievementSteps == null)
        {
            // Achievement info has not been loaded yet, so the submission is dropped.
            return;
        }

        if (mGoogleApiClient.isConnected())
        {
            innerSubmitAchievement(achievementId, percentComplete);
        }
    }

    /**
     * Takes two comma-separated lists paired by position, for example ids a,b with percentages
     * 50,100. percentComplete must hold at least as many entries as achievementId, each readable
     * by Double.valueOf. An empty id string sends nothing, and only the first success in a batch
     * produces a progress message.
     */
    public static void SubmitAchievementsBatch(String achievementId, String percentComplete)
    {
        if (mGoogleApiClient == null)
        {
            return;
        }

        mAchievementSendUnityMessageOnComplete = true;

        if (mAchievementSteps == null)
        {
            // Achievement info has not been loaded yet, so the submissions are dropped.
            return;
        }

        if (achievementId.isEmpty())
        {
            return;
        }

        if (mGoogleApiClient.isConnected())
        {
            String[] achievementIdList = achievementId.split(",");
            String[] percentCompleteList = percentComplete.split(",");

            for (int i = 0, listLength = achievementIdList.length; i < listLength; ++i)
            {
                double percentCompleteDouble = Double.valueOf(percentCompleteList[i]);
                innerSubmitAchievement(achievementIdList[i], percentCompleteDouble);
            }
        }
    }

    /**
     * This and the next three methods forward to FatAppSocialGaming, which relies on the actor's
     * onCreate having already called initialise.
     */
    public static void StartSignIn()
    {
        if (mGoogleApiClient == null)
        {
            return;
        }

        FatAppSocialGaming.getInstance().userInitiatedSignIn();
    }

    public static void StartSignOut()
    {
        if (mGoogleApiClient == null)
        {
            return;
        }

        FatAppSocialGaming.getInstance().userInitiatedSignOut();
    }

    public static void StartLeaderboardActivity(String leaderboardId)
    {
        if (mGoogleApiClient == null)
        {
            return;
        }

        FatAppSocialGaming.getInstance().showLeaderboard(leaderboardId);
    }

    public static void StartAchievementsActivity()
    {
        if (mGoogleApiClient == null)
        {
            return;
        }

        FatAppSocialGaming.getInstance().showAchievements();
    }

    private static void requestAchievementInfo()
    {
        // Starts a load only when none is in flight and the client is connected; the false
        // argument asks for cached data rather than a forced reload.
        if ((mLoadAchievementsPendingResult == null) && (mGoogleApiClient.isConnected()))
        {
            mLoadAchievementsPendingResult = Games.Achievements.load(mGoogleApiClient, false);
            mLoadAchievementsPendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
            {
                @Override
                public void onResult(@NonNull Achievements.LoadAchievementsResult loadAchievementsResult)
                {
                    if (loadAchievementsResult.getStatus().isSuccess())
                    {
                        mAchievementSteps = new HashMap<>();
                        AchievementBuffer achievementBuffer = loadAchievementsResult.getAchievements();
                        for (Achievement achievement : achievementBuffer)
                        {
                            // Incremental achievements store their total step count and all others
                            // store 0, which innerSubmitAchievement reads as a plain unlock.
                            int totalSteps = 0;

                            if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
                            {
                                totalSteps = achievement.getTotalSteps();
                            }

                            mAchievementSteps.put(achievement.getAchievementId(), totalSteps);
                        }

                        // The buffer is released once the step counts have been copied into the
                        // map; the result is released below, whatever its status.
                        achievementBuffer.release();
                    }

                    loadAchievementsResult.release();

                    // Cleared whether or not the load succeeded. After a failure,
                    // mAchievementSteps stays null, so the next onConnected tries again.
                    mLoadAchievementsPendingResult = null;
                }
            });
        }
    }

    /**
     * Lifecycle actor that owns the GoogleApiClient and drives the sign-in flow
     */
    private static class MyLifecycleActor extends DefaultLifecycleActor implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener
    {
        /**
         * Key of the persisted counter. A value at or above kCancellationsBeforeStoppingAutoSignIn
         * turns off automatic sign-in at the next onCreate.
         */
        private final static String kCanceledSignInCounterKey = "canceledSignInCounter";

        /**
         * mStarted is true between onStart and onStop; user-initiated sign-in and sign-out do
         * nothing outside that window.
         */
        private boolean mStarted = false;
        private boolean mSignInRequested = false;
        /**
         * True while a resolution started through BaseGameUtils is showing; it is cleared when
         * that resolution's result reaches onActivityResult.
         */
        private boolean mResolvingConnectionFailure = false;
        private boolean mAutoStartSignInFlow = false;
        // The game's choice in Awake; without it the sign-in flow is never started automatically.
        private final boolean mGameAutoStartSignInFlow;
        /**
         * The icon request started by the latest onConnected. It is cancelled before a new one
         * starts and on failure or destroy, and its consumer clears it once it has reported.
         */
        private FatAppSocialGaming.PlayerIconRequest mPlayerIconRequest = null;

        MyLifecycleActor(boolean gameAutoStartSignInFlow)
        {
            mGameAutoStartSignInFlow = gameAutoStartSignInFlow;
        }

        int getCanceledSignInCounter()
        {
            SharedPreferences prefs = getSharedPrefs();
            return prefs.getInt(kCanceledSignInCounterKey, 0);
        }

        int incrementCanceledSignInCounter()
        {
            final int last = getCanceledSignInCounter();
            // Saturates instead of wrapping: at Integer.MAX_VALUE the sum overflows to a smaller
            // value, so last is kept.
            final int next = (last + 1 >= last) ? (last + 1) : last;
            SharedPreferences.Editor editor = getSharedPrefs().edit();
            editor.putInt(kCanceledSignInCounterKey, next);
            // commit writes synchronously, so the new count is stored before the method returns.
            editor.commit();
            return next;
        }

        void resetCanceledSignInCounter()
        {
            SharedPreferences.Editor editor = getSharedPrefs().edit();
            editor.putInt(kCanceledSignInCounterKey, 0);
            editor.commit();
        }

        /**
         * With kCancellationsBeforeStoppingAutoSignIn at 1, a stored count of 0 allows auto
         * sign-in if the game asked for it, and a count of 1 or more turns it off. Builds the
         * shared client with this actor as its listener and hands it, with a sign-in delegate, to
         * FatAppSocialGaming.
         */
        public void onCreate(Bundle savedInstanceState)
        {
            // In order to avoid asking a player who isn't interested to sign in
            // every single time, we only automatically start the sign in flow
            // until kCancellationsBeforeStoppingAutoSignIn cancellations have been counted
            mAutoStartSignInFlow = mGameAutoStartSignInFlow && (getCanceledSignInCounter() < kCancellationsBeforeStoppingAutoSignIn);

            // Create the Google Api Client with access to Games
            mGoogleApiClient = new GoogleApiClient.Builder(Lifecycle.gActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                    .build();

            FatAppSocialGaming.getInstance().initialise(mGoogleApiClient, new FatAppSocialGaming.ApiClientDelegate()
            {
                @Override
                public void beginUserInitiatedSignIn()
                {
                    if (mStarted)
                    {
                        // user explicitly asked for sign-in, so reset any sign-in inhibits
                        // from previous cancellations
                        resetCanceledSignInCounter();
                        mSignInRequested = true;
                        mGoogleApiClient.connect();
                    }
                }

                @Override
                public void beginUserInitiatedSignOut()
                {
                    if (mStarted)
                    {
                        Games.signOut(mGoogleApiClient);

                        // Consider a sign out as a specific request to stop automatically sign-in via the connect() call
                        incrementCanceledSignInCounter();
                        // Turns auto sign-in off for the rest of this session as well, not only
                        // from the next onCreate.
                        mAutoStartSignInFlow = false;

                        mGoogleApiClient.disconnect();
                    }
                }
            });
        }

        public void onDestroy()
        {
            // Unregister first, as otherwise the callback might be dispatched
            // before the GoogleApiClient is fully shutdown.
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);

            // Nulling the shared client makes every public entry point return early from here on.
            mGoogleApiClient = null;

            cancelPlayerIconRequest();
            FatAppSocialGaming.getInstance().shutdown();
        }

        /**
         * Any connection failure here reaches onConnectionFailed, which may launch the resolution
         * flow while auto sign-in is still enabled.
         */
        public void onStart()
        {
            // Connect automatically unless auto sign-in has been turned off
            if (mAutoStartSignInFlow)
            {
                mGoogleApiClient.connect();
            }

            mStarted = true;
        }

        public void onStop()
        {
            mStarted = false;

            // Disconnects on every stop; the next onStart reconnects only if auto sign-in is still
            // enabled.
            mGoogleApiClient.disconnect();
        }

        /**
         * Replays any queued screen and tells the game it is signed in. It then fetches the
         * player's icon and sends onAuthenticationSuccess as id, name and image joined by commas.
         * freeze gives a copy of the player that the callback can keep using.
         */
        public void onConnected(Bundle connectionHint)
        {
            FatAppSocialGaming.getInstance().onSignInSucceeded();

            UnityHelper.sendMessage("GoogleServicesManager", "refreshSignInState", "1");

            Player player = Games.Players.getCurrentPlayer(mGoogleApiClient).freeze();
            final String playerId = player.getPlayerId();
            final String displayName = player.getDisplayName();

            // Cancels any earlier icon request so that an older consumer is never called after
            // this connection's.
            cancelPlayerIconRequest();

            mPlayerIconRequest = FatAppSocialGaming.getInstance().new PlayerIconRequest(new FatAppSocialGaming.IconConsumer()
            {
                @Override
                public void onImageConverted(String inEncodedImage)
                {
                    // For a player without an icon the consumer receives null, which string
                    // concatenation writes as the text null.
                    UnityHelper.sendMessage("GoogleServicesManager", "onAuthenticationSuccess", playerId + "," + displayName + "," + inEncodedImage);
                    mPlayerIconRequest = null;
                }
            }, player);

            mPlayerIconRequest.start();

            // Step totals load once per process, and later connections reuse them.
            if (mAchievementSteps == null)
            {
                requestAchievementInfo();
            }
        }

        public void onConnectionSuspended(int cause)
        {
            // attempt to reconnect
            mGoogleApiClient.connect();
        }

        public void onConnectionFailed(@NonNull ConnectionResult result)
        {
            // A failure while a resolution is already showing only drops the queued screens; the
            // game gets no failure message for it.
            if (mResolvingConnectionFailure)
            {
                FatAppSocialGaming.getInstance().onSignInFailureNotResolved();
                // already resolving
                return;
            }

            cancelPlayerIconRequest();

            UnityHelper.sendMessage("GoogleServicesManager", "refreshSignInState", "0");
            UnityHelper.sendMessage("GoogleServicesManager", "onAuthenticationFailed", "");

            // if the sign-in button was clicked or if auto sign-in is enabled,
            // launch the sign-in flow
            if (mSignInRequested || mAutoStartSignInFlow)
            {
                // Both flags are cleared so that a further failure does not launch the flow again
                // unless the user asks. The return value of resolveConnectionFailure records
                // whether a resolution was started.
                mSignInRequested = false;
                mAutoStartSignInFlow = false;

                mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(Lifecycle.gActivity,
                        mGoogleApiClient, result, signInRequestCode,
                        Lifecycle.gActivity.getString(com.welletec.modules.socialframework.R.string.gamehelper_sign_in_other_error));
            }
        }

        public void onActivityResult(int requestCode, int resultCode, Intent intent)
        {
            if (requestCode == signInRequestCode)
            {
                mSignInRequested = false;
                mResolvingConnectionFailure = false;

                // RESULT_OK re-enables auto sign-in for this session, and onConnected replays the
                // queued screens once the connection succeeds.
                if (resultCode == Activity.RESULT_OK)
                {
                    // sign-in resolved, so re-enable auto sign-in and connect again
                    mAutoStartSignInFlow = true;
                    mGoogleApiClient.connect();
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    // count the cancellation so that auto sign-in stops after too many
                    incrementCanceledSignInCounter();
                    FatAppSocialGaming.getInstance().onSignInCanceled();
                }
                else
                {
                    // any other result is an error, so show an error message
                    BaseGameUtils.showActivityResultError(Lifecycle.gActivity, requestCode, resultCode,
                            com.welletec.modules.socialframework.R.string.gamehelper_sign_in_other_error);
                    FatAppSocialGaming.getInstance().onSignInFailureNotResolved();
                }
            }
            else if (FatAppSocialGaming.getInstance().isSignOutActivityResult(requestCode,resultCode))
            {
                // A signOut occurred whilst the achievements or leaderboard screens were actively visible
                // So consider this to be a specific request to stop automatically signing in via the connect() call.
                incrementCanceledSignInCounter();
                mAutoStartSignInFlow = false;
            }
        }

        /**
         * Does nothing when no request is pending; otherwise it removes the request from the
         * shared map so its consumer is never called.
         */
        private void cancelPlayerIconRequest()
        {
            if (mPlayerIconRequest != null)
            {
                mPlayerIconRequest.cancel();
                mPlayerIconRequest = null;
            }
        }
    }
}
