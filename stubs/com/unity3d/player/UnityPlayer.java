// Stand-in for Unity's UnityPlayer, not Unity itself: only the members that the plug-in calls.
// The host sets currentActivity; UnitySendMessage logs each message under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String arg) {
        Log.i("Unity", object + "." + method + "(" + arg + ")");
    }
}
