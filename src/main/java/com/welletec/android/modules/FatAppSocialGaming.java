/*
 * Wraps the Google Play Games client for the game: sign-in, sign-out, the achievements and
 * leaderboard screens, and loading player icons. A single shared instance is given a
 * GoogleApiClient and an ApiClientDelegate by initialise, and shutdown clears them. The public
 * show and sign methods post their work to Lifecycle.gHandler. If a screen is asked for while the
 * client is not connected, the request is remembered and the delegate starts a sign-in;
 * onSignInSucceeded then replays it, and the two failure callbacks drop it. Icon requests for the
 * same image Uri are pooled in mIconRequestMap, so ImageManager loads each Uri once and every
 * waiting consumer gets the same result.
 */
package com.welletec.android.modules;

import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.welletec.fatapptrunk.Lifecycle;
import com.welletec.fatapptrunk.UnityHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An interface between the library player and the GoogleServices api
 */
class FatAppSocialGaming extends FatAppSocialGamingBase implements ImageManager.OnImageLoadedListener
{
    /**
     * Request codes passed to startActivityForResult; isSignOutActivityResult matches against them
     * to recognise results coming back from these two screens.
     */
    public static final int achievementRequestCode = 262154;
    public static final int leaderboardRequestCode = 262155;

    /**
     * Created eagerly when the class loads; the fields below stay null until initialise runs, and
     * become null again after shutdown.
     */
    private static final FatAppSocialGaming gInstance = new FatAppSocialGaming();

    private GoogleApiClient mGoogleApiClient;
    private ApiClientDelegate mClientDelegate;
    /**
     * Screen requests made while disconnected. Only one leaderboard is kept, so a second request
     * made before sign-in replaces the first.
     */
    private boolean mQueuedShowAchievements;
    private String mQueuedShowLeaderboard;
    private ImageManager mImageManager;

    /**
     * Maps an icon Uri to every request waiting for it. A key exists only while a load is
     * outstanding: start adds it, and it is removed by cancel on the last request or by
     * dispatchPlayerIconResult.
     */
    private final Map<Uri, List<PlayerIconRequest>> mIconRequestMap = new HashMap<>();

    /**
     * An object that encapsulates a single information request (ie: needed for a single player)
     * and allows multiple requests for the same information (ie: multiple separate entities that
     * each need the same information) to be joined together so that the actual low-level request
     * only gets issued once
     */
    class PlayerIconRequest
    {
        final Uri iconImageUri;
        final FatAppSocialGaming.IconConsumer iconConsumer;

        /**
         * A player without an icon gets a null Uri, which start treats as an immediate null result
         * instead of a load.
         */
        PlayerIconRequest(FatAppSocialGaming.IconConsumer inConsumer, Player player)
        {
            if (player.hasIconImage())
            {
                iconImageUri = player.getIconImageUri();
            }
            else
            {
                iconImageUri = null;
            }

            iconConsumer = inConsumer;
        }

        void start()
        {
            if (iconImageUri != null)
            {
                List<PlayerIconRequest> list = mIconRequestMap.get(iconImageUri);
                if (list == null)
                {
                    list = new LinkedList<>();
                    mIconRequestMap.put(iconImageUri, list);
                }
                // Only the request that finds the list empty issues the load. For example, two
                // requests for the same Uri give one loadImage call and two consumer callbacks
                // when it completes.
                boolean firstRequest = list.size() == 0;
                list.add(this);

                if (firstRequest)
                {
                    mImageManager.loadImage(FatAppSocialGaming.this, iconImageUri);
                }
            }
            else
            {
                // special case: used a null icon, so just call the consumer back immediately
                iconConsumer.onImageConverted(null);
            }
        }

        /**
         * Removes this request from the shared list so its consumer is not called back. For a
         * null-Uri request the lookup finds nothing, because null is never used as a key. A load
         * already issued is not stopped; if no list remains when it finishes,
         * dispatchPlayerIconResult discards its result.
         */
        void cancel()
        {
            List<PlayerIconRequest> list = mIconRequestMap.get(iconImageUri);
            if (list != null)
            {
                list.remove(this);
                if (list.size() == 0)
                {
                    mIconRequestMap.remove(iconImageUri);
                }
            }
        }
    }

    interface ApiClientDelegate
    {
        void beginUserInitiatedSignIn();

        void beginUserInitiatedSignOut();
    }

    /**
     * Must run before the other instance methods, which use these fields without null checks; the
     * ImageManager is created for Lifecycle.gActivity.
     */
    public void initialise(GoogleApiClient googleApiClient, ApiClientDelegate clientDelegate)
    {
        this.mGoogleApiClient = googleApiClient;
        this.mClientDelegate = clientDelegate;
        this.mImageManager = ImageManager.create(Lifecycle.gActivity);
    }

    public void shutdown()
    {
        mGoogleApiClient = null;
        mClientDelegate = null;
        mImageManager = null;
    }

    public static FatAppSocialGaming getInstance()
    {
        return gInstance;
    }

    public void userInitiatedSignIn()
    {
        // Posting to Lifecycle.gHandler means the client and the delegate are touched on that
        // handler's thread, whatever thread calls in.
        Lifecycle.gHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!mGoogleApiClient.isConnected())
                {
                    mClientDelegate.beginUserInitiatedSignIn();
                }
            }
        });
    }

    public void userInitiatedSignOut()
    {
        Lifecycle.gHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mGoogleApiClient.isConnected())
                {
                    mClientDelegate.beginUserInitiatedSignOut();
                }

                // Sent whether or not a sign-out was started, so the game is told it is signed out
                // in every case.
                UnityHelper.sendMessage("GoogleServicesManager", "refreshSignInState", "0");

            }
        });
    }

    public void showLeaderboard(final String category)
    {
        Lifecycle.gHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // tryShowLeaderboard returns false only when the client is not connected. A
                // missing activity still counts as shown, so nothing is queued for it.
                if (!tryShowLeaderboard(category))
                {
                    // not currently connected - may need to sign in
                    mQueuedShowLeaderboard = category;
                    mClientDelegate.beginUserInitiatedSignIn();
                }
            }
        });
    }

    public void showAchievements()
    {
        Lifecycle.gHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!tryShowAchievements())
                {
                    // not currently connected - may need to sign in
                    mQueuedShowAchievements = true;
                    mClientDelegate.beginUserInitiatedSignIn();
                }
            }
        });
    }

    /**
     * Both failure paths forget the queued screens, so a later successful sign-in does not open
     * them unasked.
     */
    public void onSignInCanceled()
    {
        mQueuedShowAchievements = false;
        mQueuedShowLeaderboard = null;
    }

    public void onSignInFailureNotResolved()
    {
        mQueuedShowAchievements = false;
        mQueuedShowLeaderboard = null;
    }

    /**
     * Each queued flag is cleared before its attempt, so a screen opens at most once per queueing.
     */
    public void onSignInSucceeded()
    {
        if (mQueuedShowAchievements)
        {
            mQueuedShowAchievements = false;
            tryShowAchievements();
        }
        if (mQueuedShowLeaderboard != null)
        {
            String queuedLeaderboard = mQueuedShowLeaderboard;
            mQueuedShowLeaderboard = null;
            tryShowLeaderboard(queuedLeaderboard);
        }
    }

    /**
     * ImageManager callback. A drawable that is not the requested one (isRequestedDrawable false)
     * is reported to consumers as a null image rather than being encoded.
     */
    public void onImageLoaded(final Uri inUri, Drawable inDrawable, boolean isRequestedDrawable)
    {
        if (isRequestedDrawable)
        {
            convertToBase64PNG(inDrawable, new IconConsumer()
            {
                @Override
                public void onImageConverted(String inEncodedImage)
                {
                    dispatchPlayerIconResult(inUri, inEncodedImage);
                }
            });
        }
        else
        {
            dispatchPlayerIconResult(inUri, null);
        }
    }

    private void dispatchPlayerIconResult(Uri inUri, String inEncodedImage)
    {
        // dispatch player icon results to all sharing consumers
        List<PlayerIconRequest> list = mIconRequestMap.get(inUri);
        if (list != null)
        {
            // remove prior to calling any consumers so that it is safe
            // for consumers to call into us during the callback
            mIconRequestMap.remove(inUri);
            // Every consumer sharing the Uri receives the same encoded string, or null.
            for (PlayerIconRequest request : list)
            {
                request.iconConsumer.onImageConverted(inEncodedImage);
            }
        }
    }

    /**
     * Returns true whenever the client is connected, even if the activity could not be started. It
     * returns false otherwise, so the caller can queue the request and start a sign-in.
     */
    private boolean tryShowAchievements()
    {
        if (mGoogleApiClient.isConnected())
        {
            try
            {
                Lifecycle.gActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), achievementRequestCode);
            }
            catch (ActivityNotFoundException exception)
            {
                // ignore the exception - the achievements activity could not be found
            }
            return true;
        }

        return false;
    }

    private boolean tryShowLeaderboard(String category)
    {
        if (mGoogleApiClient.isConnected())
        {
            try
            {
                Lifecycle.gActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, category), leaderboardRequestCode);
            }
            catch (ActivityNotFoundException exception)
            {
                // ignore the exception - the leaderboard activity could not be found
            }
            return true;
        }

        return false;
    }

    /**
     * True only for results from the two screens started here. For example, achievementRequestCode
     * with RESULT_RECONNECT_REQUIRED gives true; any other request code or result code gives
     * false.
     */
    public boolean isSignOutActivityResult(int requestCode, int resultCode)
    {
        // RESULT_RECONNECT_REQUIRED from the achievements or leaderboard screens is treated as a sign-out
        return ((requestCode == achievementRequestCode) || (requestCode == leaderboardRequestCode)) && (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
    }
}
