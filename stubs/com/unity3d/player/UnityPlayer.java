package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's engine, which is not part of this project. A message for the game is
 * written to the log under the tag "Unity" as "gameObject.method: message", where the example
 * and the tests read it.
 */
public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
