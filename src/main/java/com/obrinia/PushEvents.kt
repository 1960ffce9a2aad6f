/*
 * A single-slot relay: emit reads the volatile listener once and drops the event when none is set.
 */
package com.obrinia

/**
 * Carries push events from PushMessagingService to the listener that PushNotificationsModule sets.
 */
object PushEvents {
  @Volatile private var listener: ((String) -> Unit)? = null

  /** The listener set last receives every event; null detaches it. */
  fun setListener(listener: ((String) -> Unit)?) {
    this.listener = listener
  }

  fun emit(event: String) {
    listener?.invoke(event)
  }
}
