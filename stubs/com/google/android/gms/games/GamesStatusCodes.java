package com.google.android.gms.games;

/**
 * Stand-in for Google Play games services: the status codes of its results.
 */
public final class GamesStatusCodes
{
    public static final int STATUS_OK = 0;
    public static final int STATUS_INTERNAL_ERROR = 1;
}
