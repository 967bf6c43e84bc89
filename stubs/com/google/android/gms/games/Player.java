/*
 * freeze returns this same object in this stub, unlike Play services, which gives an immutable
 * copy.
 */
package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Google Play games services: a player, with an icon image Uri or none.
 */
public class Player
{
    private final String mPlayerId;
    private final String mDisplayName;
    private final Uri mIconImageUri;

    public Player(String playerId, String displayName, Uri iconImageUri)
    {
        mPlayerId = playerId;
        mDisplayName = displayName;
        mIconImageUri = iconImageUri;
    }

    public Player freeze()
    {
        return this;
    }

    public String getPlayerId()
    {
        return mPlayerId;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }

    public boolean hasIconImage()
    {
        return mIconImageUri != null;
    }

    public Uri getIconImageUri()
    {
        return mIconImageUri;
    }
}
