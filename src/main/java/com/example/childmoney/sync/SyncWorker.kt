/*
 * A WorkManager job that first pushes local changes to the server and then processes recurring
 * tasks. It reads the owner id from shared preferences and resolves which id to sync under.
 * Exceptions from either step turn into a retry.
 */
package com.example.childmoney.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.childmoney.DatabaseHelper
import com.example.childmoney.db.AppDatabase

class SyncWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        val currentOwnerId = prefs.getString("owner_user_id", null)

        // With no stored owner there is nothing to sync, so the work fails and is not retried.
        if (currentOwnerId == null) {
            return Result.failure()
        }

        val supabaseManager = SupabaseManager.getInstance(applicationContext)
        val dbHelper = DatabaseHelper(applicationContext)
        // Sync under the owner's family id when there is one
        val user = AppDatabase.getDatabase(applicationContext).userDao().getUserById(currentOwnerId)
        // For example, if the owner has no user row or no family id, the sync runs under the owner
        // id itself.
        val syncId = user?.family_id ?: currentOwnerId
        try {
            supabaseManager.pushLocalChanges(syncId)
        } catch (e: Exception) {
            return Result.retry()
        }
        // Recurring tasks run only after the push succeeds. A failure in either step makes
        // WorkManager retry the whole job.
        try {
            dbHelper.processAllRecurringTasks()
        } catch (e: Exception) {
            return Result.retry()
        }
        return Result.success()
    }
}
