// Stand-in for the Unity engine's UnityPlayer, which is not to be had here. It holds Unity's
// player activity and, in place of delivering UnitySendMessage to a game object, prints each call
// and keeps it for the example and the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every UnitySendMessage so far, in order: {object, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
