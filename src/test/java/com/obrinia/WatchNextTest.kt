/*
 * Checks what the watch next module writes into the TV provider, read back through the in-memory
 * TvProviderStandIn registered for the TV authority. Each test publishes lists of title maps built
 * by title(), then reads this app's rows with row(). Those rows come in id order and carry the
 * title id in the internal provider id column. The rules checked are: updating in place, removing
 * titles no longer passed, a cap of ten, dropping incomplete entries, and clear touching only this
 * app's rows.
 */
package com.obrinia

import android.content.ContentValues
import android.media.tv.TvContract
import android.media.tv.TvContract.WatchNextPrograms
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.obrinia.stubs.TvProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchNextTest {
  private val tv = Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
  private val js = JsSide()
  private val watchNext = js.module<WatchNextModule>()

  /**
   * Later pairs overwrite the defaults, so title(5, "name" to null) yields a map whose name is
   * null.
   */
  private fun title(id: Int, vararg more: Pair<String, Any?>) =
    JavaOnlyMap.of("id", id, "name", "Title $id", "artwork", "https://images.example/$id.jpg", *more.flatMap { listOf(it.first, it.second) }.toTypedArray())

  private fun publish(vararg titles: Any?) = Answer().also { watchNext.publish(JavaOnlyArray.of(*titles), it) }.value

  private val columns = arrayOf("_id", WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
    WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, WatchNextPrograms.COLUMN_DURATION_MILLIS)

  /** This app's rows: row id, title id, watch next type, position, duration. */
  private fun row() = js.app.contentResolver.query(WatchNextPrograms.CONTENT_URI, columns, null, null, null)!!.use { c ->
    generateSequence { if (c.moveToNext()) (0 until c.columnCount).map(c::getString) else null }.toList()
  }

  @Test
  fun publishAndClearReachTheWatchNextRow() {
    assertEquals(true, publish(title(1, "positionMillis" to 60_000.0, "durationMillis" to 5_400_000.0)))
    // drop(1) leaves out the row id, which the provider assigns; the position 60000.0 and duration
    // 5400000.0 arrive as whole milliseconds.
    assertEquals(listOf("1", WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE.toString(), "60000", "5400000"), row().single().drop(1))

    assertEquals(true, Answer().also { watchNext.clear(it) }.value)
    assertEquals(emptyList<List<String?>>(), row())
  }

  @Test
  fun publishRules() {
    publish(title(1), title(2))
    val before = row()

    // The same title again updates its row; a title no longer passed is removed.
    publish(title(1, "finished" to true, "positionMillis" to 10.0), title(3, "positionMillis" to 10.0, "durationMillis" to 20.0))
    val after = row()
    // The first row keeps its id, so title 1 was updated rather than deleted and inserted again.
    assertEquals(before[0][0], after[0][0])
    assertEquals(listOf("1", "3"), after.map { it[1] })
    // A finished title is "next"; progress only when both position and duration are positive.
    assertEquals(listOf(WatchNextPrograms.WATCH_NEXT_TYPE_NEXT.toString(), null, null), after[0].drop(2))
    assertEquals(listOf(WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE.toString(), "10", "20"), after[1].drop(2))

    // Only the first ten are kept; entries without id, name or artwork are dropped, the rest keep their order.
    publish(*(12 downTo 1).map { title(it) }.toTypedArray())
    // Passed as 12 down to 1, the first ten are 12 to 3, so titles 1 and 2 are left out.
    assertEquals((3..12).map { "$it" }.toSet(), row().map { it[1] }.toSet())
    watchNext.clear(Answer())
    publish(JavaOnlyMap.of("name", "No id", "artwork", "a"), title(5, "name" to null), title(6, "artwork" to null), title(8), title(2))
    assertEquals(listOf("8", "2"), row().map { it[1] })
  }

  @Test
  fun clearRemovesOnlyThisAppsPrograms() {
    // A row from another package with the same internal id "1". Clear must leave it, and the
    // provider's per-package filtering is what makes that checkable.
    tv.insert(WatchNextPrograms.CONTENT_URI, ContentValues().apply {
      put(WatchNextPrograms.COLUMN_PACKAGE_NAME, "other.app")
      put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, "1")
    })
    publish(title(1))
    watchNext.clear(Answer())
    assertEquals(listOf("other.app"), tv.tables["watch_next_program"]!!.values.map { it.getAsString(WatchNextPrograms.COLUMN_PACKAGE_NAME) })
  }
}
