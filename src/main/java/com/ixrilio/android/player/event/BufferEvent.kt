package com.ixrilio.android.player.event

import com.ixrilio.android.player.Ixrilio

/**
 * Carries the state before the change.
 */
data class BufferEvent(val oldState: Ixrilio.State)
