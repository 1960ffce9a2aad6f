package com.obrinia.search

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.obrinia.catalogue.CatalogueRead

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Search suggestions for the TV search field, read from the catalogue's `/v1/search`.
 *
 * Queries shorter than [SHORTEST_QUERY], or asked while the catalogue origin is unset, are answered
 * with an empty cursor.
 */
class TitleSuggestions : ContentProvider() {

    private companion object {
        /** Shorter queries get no suggestions. */
        private const val SHORTEST_QUERY = 2
        private const val MOST_SUGGESTIONS = 10
        private const val IMPATIENT_TIMEOUT_MS = 2_500

        private const val TAG = "UaflixSearch"

        /** The column names `android.app.SearchManager` reads from a suggestion row. */
        private val COLUMNS = arrayOf(
            "_id",
            "suggest_text_1",
            "suggest_text_2",
            "suggest_result_card_image",
            "suggest_production_year",
            "suggest_intent_action",
            "suggest_intent_data"
        )
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // Only the suggestion path is answered. Any other path gets null, not an empty cursor.
        if (uri.pathSegments.firstOrNull() != "search_suggest_query") return null

        val asked = queryIn(uri, selectionArgs)
        // Length is counted after trimming, so " a " is too short. An unset origin gets an empty
        // answer without any network call.
        if (asked.length < SHORTEST_QUERY || CatalogueRead.origin().isEmpty()) return empty()

        // Any failure becomes an empty cursor, so the search field shows nothing instead of an
        // error.
        return try {
            found(asked).also {
                Log.d(TAG, "asked for \"$asked\", answered ${it.count} titles")
            }
        } catch (e: Exception) {
            Log.w(TAG, "the catalogue was not searched", e)
            empty()
        }
    }

    /** The query is the last path segment when there is one after the first, otherwise the first selection argument. */
    private fun queryIn(uri: Uri, selectionArgs: Array<String>?): String {
        // For ".../search_suggest_query/star" this gives "star". With only the first segment, the
        // first selection argument is used.
        val last = if (uri.pathSegments.size > 1) uri.lastPathSegment else null
        return (last ?: selectionArgs?.firstOrNull().orEmpty()).trim()
    }

    @Throws(IOException::class, JSONException::class)
    private fun found(asked: String): Cursor {
        // The query is encoded, so a space or "&" cannot break the URL. Results are capped at
        // MOST_SUGGESTIONS, with a 2.5 s timeout.
        val matches = CatalogueRead.json("/v1/search?q=${Uri.encode(asked)}&limit=$MOST_SUGGESTIONS", IMPATIENT_TIMEOUT_MS)
        val items = matches.optJSONArray("items") ?: return empty()

        val answers = empty()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val id = item.optInt("id", 0)
            val name = CatalogueRead.text(item, "name_ua").ifBlank { CatalogueRead.text(item, "name") }
            // A missing or zero id, or no name in either field, drops the item instead of failing
            // the search.
            if (id == 0 || name.isBlank()) continue

            // Values must stay in the same order as COLUMNS.
            answers.addRow(
                arrayOf<Any?>(
                    id,
                    name,
                    beneath(item),
                    // A blank poster goes out as null.
                    CatalogueRead.text(item, "poster_url").ifBlank { null },
                    CatalogueRead.number(item, "year").takeIf { it > 0 },
                    Intent.ACTION_VIEW,
                    "uaflix://title/$id"
                )
            )
        }
        return answers
    }

    /** The second line: the original name and the year, whichever are known. */
    private fun beneath(item: JSONObject): String {
        val year = CatalogueRead.number(item, "year")
        val original = CatalogueRead.text(item, "name_original")
        return when {
            // E.g. "Dune" and 2021 give "Dune, 2021".
            original.isNotBlank() && year > 0 -> "$original, $year"
            original.isNotBlank() -> original
            year > 0 -> year.toString()
            else -> ""
        }
    }

    private fun empty(): MatrixCursor = MatrixCursor(COLUMNS)

    override fun getType(uri: Uri): String = SearchManager.SUGGEST_MIME_TYPE

    // The catalogue is only read here, never written.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = notForWriting()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        notForWriting()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        notForWriting()

    /**
     * Every write call throws UnsupportedOperationException.
     */
    private fun <T> notForWriting(): T = throw UnsupportedOperationException("the catalogue is read through the API, not here")
    override fun onCreate(): Boolean = true
}
