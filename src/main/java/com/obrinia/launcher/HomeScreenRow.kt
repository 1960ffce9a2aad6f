/*
 * Keeps one app-owned preview channel on the Android TV home screen filled with up to MOST_TITLES
 * programs. publish finds the channel by its internal provider id, or creates it and asks for it
 * to be shown. It then deletes every program already in that channel and adds one preview program
 * per title, so each call replaces the row instead of appending to it. Nothing runs below API 26
 * or for an empty list, and failures are logged under TAG rather than thrown.
 */
package com.obrinia.launcher

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.TvContractCompat.Channels
import androidx.tvprovider.media.tv.TvContractCompat.PreviewPrograms
import com.obrinia.R

/**
 * Власний канал попереднього перегляду на головному екрані Android TV.
 */
object HomeScreenRow {

    private const val TAG = "UaflixHomeRow"

    private const val CHANNEL_ID = "uaflix-new-releases"

    /** Найбільша кількість тайтлів у рядку */
    const val MOST_TITLES = 20

    /**
     * Preview channels need API 26 (Android O), and callers check this before doing any work.
     */
    fun supported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Замінює програми каналу переданими тайтлами.
     *
     * Помилки лише логуються.
     */
    fun publish(context: Context, titles: List<RowTitle>) {
        // An empty list returns before anything is cleared, so the programs already on screen stay
        // instead of the row going blank.
        if (!supported() || titles.isEmpty()) return

        try {
            val helper = PreviewChannelHelper(context)
            val channelId = findOrCreateChannel(context, helper)
            // Old programs are removed first, so each publish replaces the row rather than adding
            // duplicates beside it.
            clearPrograms(context, channelId)

            // take caps the count. A list of 25 titles publishes only its first 20, in order.
            for (title in titles.take(MOST_TITLES)) {
                try {
                    helper.publishPreviewProgram(program(channelId, title))
                } catch (error: Exception) {
                    // Один невдалий тайтл не зупиняє решту.
                    Log.w(TAG, "a title was not published: ${title.id}", error)
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "the home screen row was not published", error)
        }
    }

    private fun findOrCreateChannel(context: Context, helper: PreviewChannelHelper): Long {
        // Reusing the channel found by CHANNEL_ID keeps a single channel across calls instead of
        // creating a new one each time.
        existingChannelId(context)?.let { return it }

        val channel = PreviewChannel.Builder()
            .setDisplayName(context.getString(R.string.app_name))
            .setInternalProviderId(CHANNEL_ID)
            .setDescription(context.getString(R.string.app_name))
            .setAppLinkIntentUri(Uri.parse("uaflix://title/home"))
            .setLogo(BitmapFactory.decodeResource(context.resources, R.drawable.tv_banner))
            .build()

        val id = helper.publishDefaultChannel(channel)
        // Only a newly created channel is requested as browsable. A channel that was found is
        // returned as it is.
        TvContractCompat.requestChannelBrowsable(context, id)
        return id
    }

    private fun existingChannelId(context: Context): Long? {
        val cursor = context.contentResolver.query(
            Channels.CONTENT_URI,
            arrayOf(Channels._ID, Channels.COLUMN_INTERNAL_PROVIDER_ID),
            null,
            null,
            null,
        ) ?: return null

        cursor.use {
            while (it.moveToNext()) {
                // Column 0 is the row id and column 1 the internal provider id, following the
                // projection order above. The first match wins.
                if (it.getString(1) == CHANNEL_ID) return it.getLong(0)
            }
        }
        return null
    }

    private fun clearPrograms(context: Context, channelId: Long) {
        val ids = mutableListOf<Long>()

        // Every preview program is read and filtered here by channel id. The ids are collected
        // first, so the deletes run after the cursor is closed.
        context.contentResolver.query(
            PreviewPrograms.CONTENT_URI,
            arrayOf(PreviewPrograms._ID, PreviewPrograms.COLUMN_CHANNEL_ID),
            null,
            null,
            null,
        )?.use {
            while (it.moveToNext()) {
                if (it.getLong(1) == channelId) ids.add(it.getLong(0))
            }
        }

        for (id in ids) {
            context.contentResolver.delete(
                ContentUris.withAppendedId(PreviewPrograms.CONTENT_URI, id),
                null,
                null,
            )
        }
    }

    /**
     * The intent URI and the internal provider id both come from title.id, so selecting a program
     * opens that title. The poster is declared 16:9.
     */
    private fun program(channelId: Long, title: RowTitle): PreviewProgram =
        PreviewProgram.Builder()
            .setChannelId(channelId)
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
            .setTitle(title.name)
            .setPosterArtUri(Uri.parse(title.artwork))
            .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
            .setIntentUri(Uri.parse("uaflix://title/${title.id}"))
            .setInternalProviderId(title.id.toString())
            .build()
}
