package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services: whether they are on the device. They are, unless a test
 * sets gAvailabilityCode to another ConnectionResult code.
 */
public class GoogleApiAvailability
{
    public static int gAvailabilityCode = ConnectionResult.SUCCESS;

    private static final GoogleApiAvailability gInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return gInstance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        return gAvailabilityCode;
    }

    /** Only an error that the player can resolve has a dialog; for any other this is null. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode)
    {
        if (errorCode != ConnectionResult.SERVICE_MISSING && errorCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                && errorCode != ConnectionResult.SERVICE_DISABLED && errorCode != ConnectionResult.SERVICE_INVALID)
        {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .create();
    }
}
