package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the base of the results, with their status.
 */
public class Result
{
    private final Status mStatus;

    public Result(Status status)
    {
        mStatus = status;
    }

    public Status getStatus()
    {
        return mStatus;
    }

    public void release()
    {
    }
}
