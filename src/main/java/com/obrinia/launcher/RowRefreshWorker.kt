/*
 * Background work that fetches titles from the catalogue and hands them to HomeScreenRow.
 * keepFresh registers a unique periodic job every six hours on a connected network, then queues a
 * one-time run through refreshNow. Each run reads up to MOST_TITLES items, keeps those with an id,
 * a name and a poster, and publishes them. A run ends as success without doing any work below API
 * 26 or when the catalogue origin is empty, and a failed read asks WorkManager to retry.
 */
package com.obrinia.launcher

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obrinia.catalogue.CatalogueRead
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Оновлює рядок на головному екрані свіжими тайтлами з каталогу.
 */
class RowRefreshWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {

    override fun doWork(): Result {
        if (!HomeScreenRow.supported()) return Result.success()
        // An empty origin setting counts as no catalogue, so the run ends as success and is not
        // retried.
        if (CatalogueRead.origin().isEmpty()) return Result.success()

        return try {
            val titles = read()

            HomeScreenRow.publish(applicationContext, titles)
            Result.success()
        } catch (error: Exception) {
            Log.w(TAG, "the home screen row could not be refreshed", error)
            // Any exception from reading or parsing leads to a retry, including I/O, JSON and the
            // IllegalStateException for a non-200 answer. HomeScreenRow.publish logs its own
            // errors instead of throwing.
            Result.retry()
        }
    }

    /**
     * Asks for as many titles as the row shows.
     */
    private fun read(): List<RowTitle> =
        titles(CatalogueRead.json("/v1/titles?limit=${HomeScreenRow.MOST_TITLES}"))

    private fun titles(body: JSONObject): List<RowTitle> {
        // A body without an items array gives an empty list, which publish ignores, leaving the
        // row unchanged.
        val items = body.optJSONArray("items") ?: return emptyList()

        return buildList {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val id = item.optInt("id", 0)
                // name_ua is preferred, and name is used when it is blank. For example, name_ua ""
                // with name "X" gives "X".
                val name = CatalogueRead.text(item, "name_ua")
                    .ifBlank { CatalogueRead.text(item, "name") }
                val artwork = CatalogueRead.text(item, "poster_url")
                // Items with no id (read as 0), no name or no poster are skipped rather than
                // failing the run.
                if (id == 0 || name.isBlank() || artwork.isBlank()) continue
                add(RowTitle(id, name, artwork))
            }
        }
    }

    companion object {
        private const val TAG = "UaflixHomeRow"

        /** Ім'я періодичної роботи. */
        private const val PERIODIC = "uaflix-home-screen-row"

        /** Ім'я одноразової роботи. */
        private const val AT_START = "uaflix-home-screen-row-now"

        fun keepFresh(context: Context) {
            if (!HomeScreenRow.supported()) return

            val request = PeriodicWorkRequestBuilder<RowRefreshWorker>(6L, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            // UPDATE keeps any existing periodic job under this name and applies this request to
            // it, so no second job is added.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )

            // A one-time run is queued as well, so a refresh does not depend only on the periodic
            // schedule.
            refreshNow(context)
        }

        /**
         * Ставить у чергу одноразове оновлення, якщо воно ще не стоїть.
         */
        fun refreshNow(context: Context) {
            if (!HomeScreenRow.supported()) return

            // Like the periodic job, this run waits for a connected network.
            WorkManager.getInstance(context).enqueueUniqueWork(
                AT_START,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<RowRefreshWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build(),
            )
        }
    }
}
