package com.ixrilio.android.player.lifecycle

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Observes the lifecycle of the activities it is added to and passes their start, resume, pause,
 * stop and destroy on to the registered listeners. A listener that is a view hears only the
 * activity it lives in, and is dropped once that activity is destroyed.
 */
object IxrilioLifecycleObserver : LifecycleEventObserver {

    private val listeners = CopyOnWriteArraySet<LifecycleListener>()

    private fun activityOf(context: Context): Activity? =
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as Activity?

    fun registerListener(listener: LifecycleListener) {
        listeners.add(listener)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val targets = listeners.filter { listener ->
            (listener as? View)?.let { activityOf(it.context) == source } ?: true
        }
        when (event) {
            Lifecycle.Event.ON_START -> targets.forEach { it.onStart() }
            Lifecycle.Event.ON_RESUME -> targets.forEach { it.onResume() }
            Lifecycle.Event.ON_PAUSE -> targets.forEach { it.onPause() }
            Lifecycle.Event.ON_STOP -> targets.forEach { it.onStop() }
            Lifecycle.Event.ON_DESTROY -> {
                targets.forEach { it.onDestroy() }
                listeners.removeAll(targets.toSet())
            }
            else -> {}
        }
    }
}
