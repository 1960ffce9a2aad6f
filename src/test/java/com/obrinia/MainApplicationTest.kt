/*
 * Checks that Robolectric starts the app from the manifest as MainApplication. It also checks that
 * start-up scheduled both row-refresh works and that the seven expected module names are
 * registered.
 */
package com.obrinia

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startsFromItsManifestAndHandsOnTheModules() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)

    // One of each unique work shows that onCreate's keepFresh ran once.
    val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("uaflix-home-screen-row").get()
    val now = WorkManager.getInstance(app).getWorkInfosForUniqueWork("uaflix-home-screen-row-now").get()
    assertEquals(1, periodic.size)
    assertEquals(1, now.size)

    assertEquals(
      setOf("AppVersion", "ApplicationUpdate", "InstallationMarks", "UaflixSessionKey", "PushNotifications", "VoiceSearch", "WatchNext"),
      JsSide(app).modules.keys,
    )
  }
}
