/*
 * Bridges a React Native call carrying an array of title maps to WatchNextRow. publish turns each
 * usable map into a NextTitle and hands the whole list over, and clear asks WatchNextRow to remove
 * its entries. Both resolve the promise with true once that call returns.
 */
package com.obrinia

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.obrinia.launcher.NextTitle
import com.obrinia.launcher.WatchNextRow

/**
 * Передає з JS до [WatchNextRow] список тайтлів для рядка "Watch Next".
 */
class WatchNextModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The JS side reaches this module under the name WatchNext.
     */
    override fun getName() = "WatchNext"

    @ReactMethod
    fun publish(titles: ReadableArray, promise: Promise) {
        val parsed = buildList {
            for (i in 0 until titles.size()) {
                val entry = titles.getMap(i) ?: continue
                // A null map, or one with no id, is skipped. A null name or artwork also skips the
                // entry, because the continue inside the constructor arguments runs before add. A
                // missing finished key reads as false.
                if (!entry.hasKey("id")) continue
                add(
                    NextTitle(
                        id = entry.getInt("id"),
                        name = entry.getString("name") ?: continue,
                        artwork = entry.getString("artwork") ?: continue,
                        positionMillis = entry.millis("positionMillis"),
                        durationMillis = entry.millis("durationMillis"),
                        finished = entry.hasKey("finished") && entry.getBoolean("finished"),
                    )
                )
            }
        }
        // The list keeps the JS order. For example, three maps where the second has no artwork
        // publish two titles.
        WatchNextRow.publish(reactContext, parsed)
        promise.resolve(true)
    }

    @ReactMethod
    fun clear(promise: Promise) {
        WatchNextRow.clear(reactContext)
        promise.resolve(true)
    }

    // JS передає числа як double; відсутнє або null поле дає 0.
    private fun ReadableMap.millis(key: String): Long =
        if (hasKey(key) && !isNull(key)) getDouble(key).toLong() else 0
}
