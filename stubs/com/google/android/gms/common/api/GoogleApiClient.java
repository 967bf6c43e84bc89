/*
 * Unlike Play services, connect() never contacts a service: it posts one answer that connects when
 * Games.gPlayer is set and fails otherwise.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' client. connect() answers later on the main looper: with a
 * signed-in player (Games.gPlayer) the client is connected, otherwise it fails with a
 * sign-in-required result whose resolution is the sign-in screen.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        /**
         * addApi and addScope take Strings and ignore them, while Play services takes Api and
         * Scope objects and adds them to the client.
         */
        public Builder addApi(String api)
        {
            return this;
        }

        public Builder addScope(String scope)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return mClient;
        }
    }

    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private boolean mConnecting = false;
    private boolean mConnected = false;

    public void connect()
    {
        if (mConnecting || mConnected)
        {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // A disconnect in the meantime cancels the attempt.
                if (!mConnecting)
                {
                    return;
                }
                mConnecting = false;
                if (Games.gPlayer != null)
                {
                    mConnected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
                    {
                        callbacks.onConnected(null);
                    }
                }
                else
                {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            new Intent("com.google.android.gms.SIGN_IN"));
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners))
                    {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect()
    {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks)
    {
        mCallbacks.remove(callbacks);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
    {
        mFailedListeners.remove(listener);
    }
}
