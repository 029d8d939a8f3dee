package com.ixrilio.android.player.lifecycle

/**
 * Receives the lifecycle of the activity that hosts the player.
 */
interface LifecycleListener {
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
}
