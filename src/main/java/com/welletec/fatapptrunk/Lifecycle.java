package com.welletec.fatapptrunk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.welletec.fatapptrunk.lifecycle.LifecycleActorList;

/**
 * The state that the trunk shares with the plug-ins: the running activity, the application
 * context, a handler on the main looper and the actors that follow the activity's lifecycle.
 * FatAppTrunkActivity sets the first three in its onCreate.
 */
public class Lifecycle
{
    public static Activity gActivity;
    public static Context gApplicationContext;
    public static Handler gHandler;
    public static LifecycleActorList gActors = new LifecycleActorList();
}
