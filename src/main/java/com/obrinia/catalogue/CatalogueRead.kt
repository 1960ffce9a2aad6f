package com.obrinia.catalogue

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Спільне для читання з каталогу.
 */
object CatalogueRead {
    /**
     * Таймаут з'єднання і читання за замовчуванням.
     */
    const val PATIENT_TIMEOUT_MS = 10_000

    /** The setting that points the catalogue elsewhere; an empty value leaves it unset. */
    const val ORIGIN_SETTING = "com.obrinia.catalogue.origin"

    /**
     * Trailing slashes are stripped so that a path beginning with "/" joins without a double
     * slash.
     */
    fun origin(): String =
        System.getProperty(ORIGIN_SETTING, "https://catalogue.example").trim().trimEnd('/')

    /**
     * GET по шляху -> розпарсений JSON.
     *
     * Викидає [java.io.IOException]/[org.json.JSONException], щойно щось
     * пішло не так, і [IllegalStateException], якщо відповідь не 200.
     */
    @Throws(IOException::class, JSONException::class)
    fun json(path: String, timeoutMs: Int = PATIENT_TIMEOUT_MS): JSONObject {
        val connection = (URL("${origin()}$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            // A non-200 answer throws IllegalStateException from error(), not IOException.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("the catalogue answered ${connection.responseCode}")
            }
            // The whole body is read into memory before parsing.
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // This runs on success and on every throw, so the connection is always released.
            connection.disconnect()
        }
    }

    /**
     * Рядок з об’єкту, або "", якщо поле відсутнє чи null.
     */
    fun text(item: JSONObject, field: String): String =
        if (item.isNull(field)) "" else item.optString(field)

    /** Ціле, або 0, якщо його нема */
    fun number(item: JSONObject, field: String): Int =
        if (item.isNull(field)) 0 else item.optInt(field, 0)
}
