package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's activity, which hosts the engine: here a plain activity.
 */
public class UnityPlayerActivity extends Activity
{
}
