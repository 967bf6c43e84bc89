/*
 * The activity the game launches. In onCreate it stores itself, the application context and a
 * main-looper handler in Lifecycle's static fields, then forwards each lifecycle step to
 * Lifecycle.gActors. Actors hear of create and start after the superclass has handled them, and of
 * stop and destroy before it.
 */
package com.welletec.fatapptrunk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity that the game launches. It publishes itself through Lifecycle and forwards its
 * lifecycle to the registered actors.
 */
public class FatAppTrunkActivity extends UnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Lifecycle.gActivity = this;
        Lifecycle.gApplicationContext = getApplicationContext();
        Lifecycle.gHandler = new Handler(getMainLooper());
        // This runs only after the three fields are set, so actors can already read them here. The
        // list also keeps the bundle for actors that are added later.
        Lifecycle.gActors.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Lifecycle.gActors.onStart();
    }

    @Override
    protected void onStop()
    {
        Lifecycle.gActors.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Lifecycle.gActors.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Lifecycle.gActors.onActivityResult(requestCode, resultCode, data);
    }
}
