// Stand-in for the Unity engine's player, which is not rebuilt here: it keeps the current activity and
// records each message sent to the engine's scripts in android.util.Log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity){
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message){
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
