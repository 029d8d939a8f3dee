package com.ixrilio.android.player.event.listener

/**
 * Base of the On<Event>Listener interfaces; a listener gets the events of each interface it implements.
 */
interface EventListener
