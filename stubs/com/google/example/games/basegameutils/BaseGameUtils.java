package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google's sample helper for games sign-in: starts a failure's resolution, or tells
 * the player in a dialog.
 */
public class BaseGameUtils
{
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage)
    {
        if (result.hasResolution())
        {
            result.startResolutionForResult(activity, requestCode);
            return true;
        }
        showAlert(activity, fallbackErrorMessage);
        return false;
    }

    /**
     * Ignores requestCode and resultCode and always shows errorDescription, where the sample
     * helper picks its message by resultCode first.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int resultCode, int errorDescription)
    {
        showAlert(activity, activity.getString(errorDescription));
    }

    private static void showAlert(Activity activity, String message)
    {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }
}
