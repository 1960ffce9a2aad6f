package com.obrinia

import android.media.tv.TvContract
import android.net.Uri
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.obrinia.catalogue.CatalogueRead
import com.obrinia.launcher.RowRefreshWorker
import com.obrinia.search.TitleSuggestions
import com.obrinia.stubs.CatalogueServer
import com.obrinia.stubs.KeyStoreStandIn
import com.obrinia.stubs.TvProviderStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.nio.file.Path
import java.security.Security

/** The README's start: the app from its manifest, and each module called once as the JS app would. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val js = JsSide()
    fun call(what: String, method: (Answer) -> Unit) {
      val answer = Answer()
      method(answer)
      // Work posted to the main thread must run before the answer can settle.
      ShadowLooper.idleMainLooper()
      answer.await()
      println("$what -> ${answer.code?.let { "rejected $it: ${answer.message}" } ?: answer.value}")
    }

    println("application: ${js.app.javaClass.name}, modules: ${js.modules.keys.sorted()}")
    // The stand-ins for the catalogue server, the launcher's TV provider and the device's keystore.
    val catalogue = CatalogueServer(0, Path.of("stubs/catalogue/titles.tsv"))
    // The origin must be set before the search and the row refresh read it.
    System.setProperty(CatalogueRead.ORIGIN_SETTING, "http://127.0.0.1:${catalogue.port()}")
    Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
    Robolectric.setupContentProvider(TitleSuggestions::class.java)
    Security.addProvider(KeyStoreStandIn())

    call("AppVersion.getVersion()") { js.module<AppVersionModule>().getVersion(it) }
    call("ApplicationUpdate.mayInstall()") { js.module<ApplicationUpdateModule>().mayInstall(it) }
    call("InstallationMarks.read()") { js.module<InstallationMarksModule>().read(it) }
    call("UaflixSessionKey.publicJwk()") { js.module<SessionKeyModule>().publicJwk(it) }
    call("PushNotifications.getAvailability()") { js.module<PushNotificationsModule>().getAvailability(it) }
    call("VoiceSearch.available()") { js.module<VoiceSearchModule>().available(it) }
    // One title with a position of one minute in a 90-minute run time.
    val title = JavaOnlyMap.of("id", 7, "name", "A title", "artwork", "https://images.example/7.jpg", "positionMillis", 60_000.0, "durationMillis", 5_400_000.0)
    call("WatchNext.publish([title 7])") { js.module<WatchNextModule>().publish(JavaOnlyArray.of(title), it) }

    // The TV's search asks the suggestion provider.
    js.app.contentResolver.query(Uri.parse("content://com.obrinia.search/search_suggest_query/dune"), null, null, null, null)!!.use {
      // Columns 1 and 2 are the title and its second line.
      while (it.moveToNext()) println("search \"dune\" -> ${it.getString(1)} (${it.getString(2)})")
    }

    // WorkManager runs the row refresh that refreshNow enqueues.
    WorkManagerTestInitHelper.initializeTestWorkManager(js.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    RowRefreshWorker.refreshNow(js.app)
    val work = WorkManager.getInstance(js.app).getWorkInfosForUniqueWork("uaflix-home-screen-row-now").get().single()
    // Marking the constraints met runs the refresh at once.
    WorkManagerTestInitHelper.getTestDriver(js.app)!!.setAllConstraintsMet(work.id)
    println("row refresh -> ${WorkManager.getInstance(js.app).getWorkInfoById(work.id).get()!!.state}")
    js.app.contentResolver.query(TvContract.PreviewPrograms.CONTENT_URI, arrayOf(TvContract.PreviewPrograms.COLUMN_TITLE), null, null, null)!!.use {
      while (it.moveToNext()) println("home screen row -> ${it.getString(0)}")
    }
    catalogue.stop()
  }
}
