/*
 * Stand-in for the AndroidX TV provider library (androidx.tvprovider), which no registry here
 * serves. Only the members that HomeScreenRow and WatchNextRow call, written on top of
 * android.media.tv.TvContract: the builders fill its columns and PreviewChannelHelper writes them
 * through the ContentResolver.
 */
package androidx.tvprovider.media.tv

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.tv.TvContract
import android.net.Uri
import android.util.Log

object TvContractCompat {
    object Channels {
        val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
        const val _ID = "_id"
        const val COLUMN_INTERNAL_PROVIDER_ID = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID
    }

    object PreviewPrograms {
        val CONTENT_URI: Uri = TvContract.PreviewPrograms.CONTENT_URI
        const val _ID = "_id"
        const val COLUMN_CHANNEL_ID = TvContract.PreviewPrograms.COLUMN_CHANNEL_ID
    }

    object WatchNextPrograms {
        val CONTENT_URI: Uri = TvContract.WatchNextPrograms.CONTENT_URI
        const val _ID = "_id"
        const val COLUMN_INTERNAL_PROVIDER_ID = TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID
        const val WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE
        const val WATCH_NEXT_TYPE_NEXT = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT
    }

    object PreviewProgramColumns {
        const val TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE
        const val ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9
    }

    fun requestChannelBrowsable(context: Context, channelId: Long) =
        TvContract.requestChannelBrowsable(context, channelId)
}

/** What the builders below share: the row's columns as they go to the provider. */
abstract class ProgramBuilder<B : ProgramBuilder<B>> {
    val values = ContentValues()

    @Suppress("UNCHECKED_CAST")
    protected fun put(column: String, value: Any?): B {
        when (value) {
            is Int -> values.put(column, value)
            is Long -> values.put(column, value)
            else -> values.put(column, value?.toString())
        }
        return this as B
    }

    fun setType(type: Int) = put(TvContract.PreviewPrograms.COLUMN_TYPE, type)
    fun setTitle(title: String) = put(TvContract.PreviewPrograms.COLUMN_TITLE, title)
    fun setPosterArtUri(uri: Uri) = put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri)
    fun setPosterArtAspectRatio(ratio: Int) = put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio)
    fun setIntentUri(uri: Uri) = put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri)
    fun setInternalProviderId(id: String) = put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id)
}

class PreviewChannel private constructor(val values: ContentValues, val logo: Bitmap?) {
    class Builder {
        private val values = ContentValues().apply { put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW) }
        private var logo: Bitmap? = null

        fun setDisplayName(name: String) = apply { values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name) }
        fun setDescription(text: String) = apply { values.put(TvContract.Channels.COLUMN_DESCRIPTION, text) }
        fun setInternalProviderId(id: String) = apply { values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, id) }
        fun setAppLinkIntentUri(uri: Uri) = apply { values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString()) }
        fun setLogo(bitmap: Bitmap?) = apply { logo = bitmap }
        fun build() = PreviewChannel(ContentValues(values), logo)
    }
}

class PreviewProgram private constructor(val values: ContentValues) {
    class Builder : ProgramBuilder<Builder>() {
        fun setChannelId(id: Long) = put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, id)
        fun build() = PreviewProgram(ContentValues(values))
    }
}

class WatchNextProgram private constructor(val values: ContentValues) {
    class Builder : ProgramBuilder<Builder>() {
        fun setWatchNextType(type: Int) = put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type)
        fun setLastPlaybackPositionMillis(millis: Int) =
            put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, millis)
        fun setDurationMillis(millis: Int) = put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, millis)
        fun setLastEngagementTimeUtcMillis(millis: Long) =
            put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, millis)
        fun build() = WatchNextProgram(ContentValues(values))
    }
}

/** Writes channels and programs into the system's TV provider; each publish gives the new row's id. */
class PreviewChannelHelper(private val context: Context) {
    /**
     * Unlike androidx's publishDefaultChannel, which also calls requestChannelBrowsable for the
     * new channel, this stub only inserts the channel and stores its logo.
     */
    fun publishDefaultChannel(channel: PreviewChannel): Long {
        val id = insert(TvContract.Channels.CONTENT_URI, channel.values)
        channel.logo?.let { storeLogo(id, it) }
        return id
    }

    fun publishPreviewProgram(program: PreviewProgram): Long = insert(TvContract.PreviewPrograms.CONTENT_URI, program.values)

    fun publishWatchNextProgram(program: WatchNextProgram): Long =
        insert(TvContract.WatchNextPrograms.CONTENT_URI, program.values)

    fun updateWatchNextProgram(program: WatchNextProgram, programId: Long) {
        context.contentResolver.update(TvContract.buildWatchNextProgramUri(programId), program.values, null, null)
    }

    private fun insert(table: Uri, values: ContentValues): Long {
        val row = context.contentResolver.insert(table, values) ?: error("the TV provider did not take the row")
        return ContentUris.parseId(row)
    }

    // A logo that can't be stored leaves the channel without one.
    private fun storeLogo(channelId: Long, logo: Bitmap) {
        try {
            context.contentResolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use {
                logo.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        } catch (error: Exception) {
            // When the logo cannot be added, androidx's helper deletes the channel and throws
            // IOException; this stub keeps the channel and only logs.
            Log.w("PreviewChannelHelper", "the channel logo was not stored", error)
        }
    }
}
