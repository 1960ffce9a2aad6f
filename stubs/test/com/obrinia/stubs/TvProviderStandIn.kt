/*
 * Stand-in for the system's TV provider (authority android.media.tv), which the launcher reads:
 * channels, preview programs and watch next programs, kept in memory. As the system's does, it
 * shows each app only its own rows. Tests install it with Robolectric.setupContentProvider.
 */
package com.obrinia.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri

class TvProviderStandIn : ContentProvider() {
    /** Table name to rows by id; each row keeps the package that wrote it. */
    val tables = mutableMapOf<String, MutableMap<Long, ContentValues>>()
    private var nextId = 1L

    override fun onCreate() = true

    /**
     * selection, selectionArgs and sortOrder are ignored here, while the system's provider applies
     * them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val rows = visible(uri)
        val columns = projection ?: rows.values.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply {
            for ((id, row) in rows) addRow(columns.map { if (it == "_id") id else row.get(it) })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (!row.containsKey(TvContract.BaseTvColumns.COLUMN_PACKAGE_NAME)) row.put(TvContract.BaseTvColumns.COLUMN_PACKAGE_NAME, caller())
        val id = nextId++
        tables.getOrPut(uri.pathSegments[0]) { sortedMapOf() }[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val rows = visible(uri)
        rows.values.forEach { it.putAll(values ?: ContentValues()) }
        return rows.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val rows = visible(uri)
        tables[uri.pathSegments[0]]?.keys?.removeAll(rows.keys)
        return rows.size
    }

    /**
     * The system's provider returns MIME types for its tables; this stub gives null.
     */
    override fun getType(uri: Uri): String? = null

    /** The caller's rows of the uri's table, or its one row when the uri ends in an id. */
    private fun visible(uri: Uri): Map<Long, ContentValues> {
        val id = uri.pathSegments.getOrNull(1)?.toLongOrNull()
        return tables[uri.pathSegments[0]].orEmpty().filter { (rowId, row) ->
            (id == null || rowId == id) && row.getAsString(TvContract.BaseTvColumns.COLUMN_PACKAGE_NAME) == caller()
        }
    }

    private fun caller(): String = callingPackage ?: context!!.packageName
}
