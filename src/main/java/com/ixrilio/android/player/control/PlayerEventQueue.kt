/*
 * Holds player events first-in first-out. take removes the oldest and throws if the queue is
 * empty.
 */
package com.ixrilio.android.player.control

class PlayerEventQueue {

    private val items = mutableListOf<BridgeEvents.Player>()

    fun take(): BridgeEvents.Player {
        return items.removeAt(0)
    }

    fun enqueue(element: BridgeEvents.Player) {
        items.add(element)
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }
}
