// Stand-in for the Unity engine's UnityPlayer, for building and testing the plug-in without Unity.
// It holds only what the plug-in calls; Unity supplies the real class, which the jar leaves out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Prints the call to standard output instead of delivering the message to the named
        // GameObject's method, as Unity does; DisneyBLETest reads this printed line.
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
