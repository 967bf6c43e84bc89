package com.google.android.gms.games;

/**
 * Stand-in for Google Play games services: the result codes of its screens.
 */
public final class GamesActivityResultCodes
{
    // The player signed out inside a games screen, so the client must connect again.
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
