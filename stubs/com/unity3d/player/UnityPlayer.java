// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage prints and records each message.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
	/** Every message sent so far, as "object.method(text)". */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String text)
	{
		String message = gameObject + "." + method + "(" + text + ")";
		System.out.println("-> " + message);
		messages.add(message);
	}
}
