package com.obrinia.launcher

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram

/**
 * What the person is in the middle of, shown in the Android TV launcher's *Watch Next* row.
 *
 * Only the programs this app wrote are looked at: each is found again by the internal provider id
 * we gave it, then updated or removed.
 */
object WatchNextRow {

    private const val TAG = "UaflixWatchNext"

    /** At most this many titles are written to the row. */
    const val MOST_TITLES = 10

    /** The internal provider id we give each program. */
    private fun ourProgramId(title: NextTitle): String = title.id.toString()

    /** Whether this Android can have a row at all. Before 8.0 there is no such row to write to. */
    fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Rewrite our part of the row to the first [MOST_TITLES] of [titles].
     *
     * Programs of ours that are already there are updated, new ones are published, and ours that are
     * no longer wanted are removed.
     */
    fun publish(context: Context, titles: List<NextTitle>) {
        // Before 8.0 this returns without touching the provider, so callers need no version check
        // of their own.
        if (!supported()) return

        // Every failure is logged here and never reaches the caller, so a broken provider cannot
        // stop playback code that calls this.
        try {
            val helper = PreviewChannelHelper(context)
            // Read once, before anything is removed. Removed rows are only ones not wanted, so
            // later lookups for wanted titles still find live rows.
            val mine = ours(context)

            // These are ours and no longer belong in the row.
            val wanted = titles.take(MOST_TITLES).map(::ourProgramId).toSet()
            // Drops ours that fall outside the first MOST_TITLES, e.g. an 11th title, or one no
            // longer passed in.
            for ((programId, rowId) in mine) {
                if (programId !in wanted) remove(context, rowId)
            }
            Log.d(TAG, "publishing ${titles.size} titles, ${mine.size} of ours already there")

            titles.take(MOST_TITLES).forEach { title ->
                try {
                    val program = program(title)
                    val existing = mine[ourProgramId(title)]
                    // A known id updates its existing row, so a title is never listed twice by a
                    // second publish.
                    if (existing == null) helper.publishWatchNextProgram(program)
                    else helper.updateWatchNextProgram(program, existing)
                    Log.d(TAG, "wrote ${title.id} ${if (title.finished) "next" else "continue"} " +
                        "at ${title.positionMillis}/${title.durationMillis}")
                } catch (e: Exception) {
                    Log.w(TAG, "a title was not published: ${title.id}", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "the watch next row was not published", e)
        }
    }

    /** Remove every program of ours from the row. */
    fun clear(context: Context) {
        if (!supported()) return
        try {
            val mine = ours(context)
            for (rowId in mine.values) remove(context, rowId)
            // Asks again so the log shows how many are left.
            Log.d(TAG, "cleared ${mine.size} watch next titles; ${ours(context).size} remain")
        } catch (e: Exception) {
            Log.w(TAG, "the watch next row was not cleared", e)
        }
    }

    /** Internal provider id → the row id Android gave it, for the rows that have one. */
    private fun ours(context: Context): Map<String, Long> {
        val rows = mutableMapOf<String, Long>()
        context.contentResolver.query(
            TvContractCompat.WatchNextPrograms.CONTENT_URI,
            arrayOf(
                TvContractCompat.WatchNextPrograms._ID,
                TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID
            ),
            null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows with no internal provider id are skipped. If two rows share one, the later
                // cursor row wins the map entry.
                val programId = cursor.getString(1) ?: continue
                rows[programId] = cursor.getLong(0)
            }
        }
        return rows
    }

    private fun remove(context: Context, rowId: Long) {
        context.contentResolver.delete(
            ContentUris.withAppendedId(TvContractCompat.WatchNextPrograms.CONTENT_URI, rowId),
            null, null
        )
    }

    private fun program(title: NextTitle): WatchNextProgram {
        val builder = WatchNextProgram.Builder()
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
            .setWatchNextType(
                if (title.finished) TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
                else TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE
            )
            .setTitle(title.name)
            .setPosterArtUri(Uri.parse(title.artwork))
            .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
            // The deep link opened when the title is selected.
            .setIntentUri(Uri.parse("uaflix://title/${title.id}"))
            .setInternalProviderId(ourProgramId(title))

        // Progress is set only when both are positive. toInt needs values up to 2,147,483,647 ms,
        // about 24.8 days.
        if (title.durationMillis > 0 && title.positionMillis > 0) {
            builder.setLastPlaybackPositionMillis(title.positionMillis.toInt())
            builder.setDurationMillis(title.durationMillis.toInt())
        }
        // Every write stamps the current time, so each published title counts as engaged just now.
        return builder.setLastEngagementTimeUtcMillis(System.currentTimeMillis()).build()
    }
}
