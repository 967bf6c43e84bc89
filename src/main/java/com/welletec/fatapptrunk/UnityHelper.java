package com.welletec.fatapptrunk;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the plug-ins' results to the game.
 */
public class UnityHelper
{
    public static void sendMessage(String gameObject, String method, String message)
    {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
