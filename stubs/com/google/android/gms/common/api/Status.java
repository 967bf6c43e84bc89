package com.google.android.gms.common.api;

import com.google.android.gms.games.GamesStatusCodes;

/**
 * Stand-in for Google Play services: the status code of a result.
 */
public class Status
{
    private final int mStatusCode;

    public Status(int statusCode)
    {
        mStatusCode = statusCode;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public boolean isSuccess()
    {
        return mStatusCode == GamesStatusCodes.STATUS_OK;
    }

    @Override
    public String toString()
    {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
