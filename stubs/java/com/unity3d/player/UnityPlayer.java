/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which ships with a Unity
 * player build and is not part of this project. JalvibexUnityAdapter finds it by name and calls
 * only its static UnitySendMessage(gameObject, methodName, message); this stand-in has only that
 * member. Instead of delivering the message to a game object it records it, so a run can play the
 * Unity side: read what the SDK asked for and answer through the adapter (e.g. setAttachments).
 */
package com.unity3d.player;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

    /**
     * Every message sent, in order, as {gameObject, methodName, message}.
     */
    public static final BlockingQueue<String[]> sentMessages = new LinkedBlockingQueue<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new String[] {gameObject, methodName, message});
    }
}
