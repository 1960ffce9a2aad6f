package com.obrinia

import android.database.Cursor
import android.media.tv.TvContract
import android.net.Uri
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obrinia.catalogue.CatalogueRead
import com.obrinia.launcher.RowRefreshWorker
import com.obrinia.search.TitleSuggestions
import com.obrinia.stubs.CatalogueServer
import com.obrinia.stubs.TvProviderStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class CatalogueJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val catalogue = CatalogueServer(0, Path.of("stubs/catalogue/titles.tsv"))
  private lateinit var tv: TvProviderStandIn

  @Before
  fun start() {
    pointAt("http://127.0.0.1:${catalogue.port()}")
    tv = Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
    Robolectric.setupContentProvider(TitleSuggestions::class.java)
    // A synchronous executor makes enqueued work run on the calling thread as soon as its
    // constraints are met.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  }

  @After
  fun stop() {
    catalogue.stop()
    // Clearing the origin keeps it from leaking into later tests in the same process.
    System.clearProperty(CatalogueRead.ORIGIN_SETTING)
  }

  private fun pointAt(origin: String) = System.setProperty(CatalogueRead.ORIGIN_SETTING, origin)

  /**
   * The query goes both encoded into the URI path and as the first selection argument.
   */
  private fun suggest(query: String, uri: String = "content://com.obrinia.search/search_suggest_query/${Uri.encode(query)}"): List<List<String?>> =
    rows(app.contentResolver.query(Uri.parse(uri), null, null, arrayOf(query), null)!!)

  /**
   * Reads every row as a list of column strings until the cursor runs out, then closes the cursor.
   */
  private fun rows(cursor: Cursor) = cursor.use { c -> generateSequence { if (c.moveToNext()) (0 until c.columnCount).map(c::getString) else null }.toList() }

  private fun refresh(): WorkInfo {
    RowRefreshWorker.refreshNow(app)
    val work = WorkManager.getInstance(app)
    val id = work.getWorkInfosForUniqueWork("uaflix-home-screen-row-now").get().single().id
    // The work waits on its constraints; marking them met runs it at once on the synchronous
    // executor.
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    return work.getWorkInfoById(id).get()!!
  }

  private fun channels() = rows(app.contentResolver.query(TvContract.Channels.CONTENT_URI, arrayOf("_id", TvContract.Channels.COLUMN_DISPLAY_NAME), null, null, null)!!)
  private fun programs() = rows(app.contentResolver.query(TvContract.PreviewPrograms.CONTENT_URI, arrayOf("_id", TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, TvContract.PreviewPrograms.COLUMN_TITLE), null, null, null)!!)

  @Test
  fun searchSuggestsTitlesFromTheCatalogue() {
    val found = suggest("dune")
    // The columns in order are id, title, second line, poster, year, intent action and intent
    // data.
    assertEquals(listOf("1", "Дюна", "Dune, 2021", "https://images.example/1.jpg", "2021", "android.intent.action.VIEW", "uaflix://title/1"), found[0])
    assertEquals(listOf("1", "2"), found.map { it[0] })
    // The query may come as the first selection argument instead.
    assertEquals(found, suggest("dune", "content://com.obrinia.search/search_suggest_query"))
  }

  @Test
  fun searchRules() {
    // Shorter than two characters after trimming, or no origin: empty, and nothing asked.
    assertEquals(0, suggest(" d ").size)
    // An empty origin counts as no origin.
    pointAt("")
    assertEquals(0, suggest("dune").size)
    assertEquals(0, catalogue.requests())
    // A trailing slash on the origin still reaches the same catalogue.
    pointAt("http://127.0.0.1:${catalogue.port()}/")

    // The title without an id is dropped.
    assertEquals(0, suggest("no id").size)
    // The second line: original name and year, whichever are known.
    assertEquals(listOf("The Lighthouse" to "2019", "Маврітанець" to "The Mauritanian"), suggest("the").map { it[1] to it[2] })
    assertEquals(listOf("Кіборги" to ""), suggest("кіб").map { it[1] to it[2] })
    // A blank poster goes out as null.
    assertEquals(listOf(null), suggest("тіні").map { it[3] })
  }

  @Test
  fun rowRefreshPublishesTheCatalogueTitles() {
    assertEquals(WorkInfo.State.SUCCEEDED, refresh().state)

    val channel = channels().single()
    assertEquals("Films and Series TV", channel[1])
    // Titles without an id, a name or artwork are dropped.
    assertEquals(listOf("Дюна", "Дюна: Частина друга", "The Lighthouse", "Кіборги", "Маврітанець"), programs().map { it[2] })
    assertEquals(setOf(channel[0]), programs().map { it[1] }.toSet())
  }

  @Test
  fun rowRefreshRules() {
    refresh()
    val first = programs()

    // A second refresh finds its channel again and replaces the programs.
    refresh()
    assertEquals(1, channels().size)
    assertEquals(first.map { it[2] }, programs().map { it[2] })
    // No old program id survives, because the programs are inserted afresh rather than updated in
    // place.
    assertEquals(emptySet<String?>(), first.map { it[0] }.toSet() intersect programs().map { it[0] }.toSet())
    val second = programs()

    // An empty answer leaves the row as it was.
    val empty = Files.createTempFile("titles", ".tsv").also { Files.writeString(it, "id\tname\n") }
    val nothing = CatalogueServer(0, empty)
    pointAt("http://127.0.0.1:${nothing.port()}")
    assertEquals(WorkInfo.State.SUCCEEDED, refresh().state)
    nothing.stop()
    assertEquals(second, programs())

    // A catalogue that answers other than 200 makes the worker retry.
    pointAt("http://127.0.0.1:${catalogue.port()}/gone")
    val retried = refresh()
    assertEquals(WorkInfo.State.ENQUEUED, retried.state)
    // The failed run counts as one attempt, and the work is back in the queue.
    assertEquals(1, retried.runAttemptCount)
  }
}
