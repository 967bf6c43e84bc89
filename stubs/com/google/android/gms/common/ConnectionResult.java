/*
 * Starts its plain-Intent resolution directly and without a check; Play services sends a
 * PendingIntent, and only when hasResolution is true.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google Play services: the outcome of a connection, with the screen that resolves
 * a failure when there is one.
 */
public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final Intent mResolution;

    public ConnectionResult(int errorCode, Intent resolution)
    {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public boolean hasResolution()
    {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
    {
        activity.startActivityForResult(mResolution, requestCode);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
