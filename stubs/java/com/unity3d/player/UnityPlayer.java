// Stand-in for the Unity engine's player (a host engine, not rebuilt): RALVATIX only holds a field of it.
package com.unity3d.player;

/**
 * Empty in this stub, unlike Unity's UnityPlayer, which is a view class with the static
 * currentActivity field and UnitySendMessage.
 */
public class UnityPlayer {
}
