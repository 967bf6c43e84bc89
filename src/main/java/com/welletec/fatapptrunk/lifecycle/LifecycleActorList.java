package com.welletec.fatapptrunk.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered actors. Each callback is forwarded to every actor, in the order they were added.
 * Plug-ins register once the activity runs, so an actor added late is first brought up to the
 * state the activity is in.
 */
public class LifecycleActorList implements LifecycleActor
{
    private final List<LifecycleActor> mActors = new ArrayList<>();
    private boolean mCreated = false;
    private boolean mStarted = false;
    private Bundle mSavedInstanceState;

    public void addActor(LifecycleActor actor)
    {
        mActors.add(actor);
        if (mCreated)
        {
            actor.onCreate(mSavedInstanceState);
        }
        if (mStarted)
        {
            actor.onStart();
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        mCreated = true;
        mSavedInstanceState = savedInstanceState;
        for (LifecycleActor actor : mActors)
        {
            actor.onCreate(savedInstanceState);
        }
    }

    public void onStart()
    {
        mStarted = true;
        for (LifecycleActor actor : mActors)
        {
            actor.onStart();
        }
    }

    public void onStop()
    {
        mStarted = false;
        for (LifecycleActor actor : mActors)
        {
            actor.onStop();
        }
    }

    public void onDestroy()
    {
        mCreated = false;
        for (LifecycleActor actor : mActors)
        {
            actor.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        for (LifecycleActor actor : mActors)
        {
            actor.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
