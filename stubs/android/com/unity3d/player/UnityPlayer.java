// Stand-in for the Unity player (the engine is not rebuilt): UnitySendMessage logs what the game
// would receive, as "object.method(message)".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
