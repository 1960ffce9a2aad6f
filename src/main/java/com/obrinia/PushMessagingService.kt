package com.obrinia

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obrinia.launcher.RowRefreshWorker

/**
 * A non-empty data message refreshes the launcher rows while the device is
 * registered; no notification is shown.
 */
class PushMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    // Messages that arrive while the device is unregistered, or that carry no data payload, are
    // dropped without refreshing rows or emitting an event.
    if (!isRegistered(this) || message.data.isEmpty()) return
    RowRefreshWorker.refreshNow(this)
    PushEvents.emit("tvPushReceived")
  }

  override fun onNewToken(token: String) {
    // The opaque token is never logged.
    PushEvents.emit("tvPushTokenChanged")
  }

  companion object {
    private const val PREFERENCES = "uaflix-tv-push"

    fun isRegistered(context: Context): Boolean =
      context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean("registered", false)

    /**
     * apply() writes to disk in the background, but isRegistered reads the in-memory value, so it
     * sees the new flag at once.
     */
    fun setRegistered(context: Context, registered: Boolean) {
      context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putBoolean("registered", registered)
        .apply()
    }
  }
}
