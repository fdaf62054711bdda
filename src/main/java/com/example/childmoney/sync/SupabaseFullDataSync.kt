/*
 * Copies one family's rows from seven Supabase tables into the local database behind manager.db,
 * working through one table at a time and then calling syncUserMessages. Users are always fetched
 * in full. Each later table is fetched incrementally: the newest local updated_at for that family
 * becomes a strict lower bound on the server query. Each table's fetch and store runs in its own
 * try block. A failure there is logged and reported on the main thread, and the cycle then moves
 * on to the next table. Every stored row has sync_state reset to 0.
 */
package com.example.childmoney.sync

import android.util.Log
import com.example.childmoney.db.GoalEntity
import com.example.childmoney.db.InvestmentEntity
import com.example.childmoney.db.InvestmentProductEntity
import com.example.childmoney.db.TagEntity
import com.example.childmoney.db.TaskEntity
import com.example.childmoney.db.TransactionEntity
import com.example.childmoney.db.UserEntity
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the manager that supplies both the Supabase client and the DAOs, plus the family id that
 * every query filters on through family_id.
 */
internal class SupabaseFullDataSync(
    private val manager: SupabaseManager,
    private val familyId: String,
) {
    /**
     * Runs the tables in a fixed order: users, transactions, tags, goals, tasks,
     * investment_products, investments. The getLastUpdatedAt reads and syncUserMessages sit
     * outside the try blocks, so an exception from them leaves run and skips everything after it.
     */
    suspend fun run() {
        try {
            // The zero here only feeds the log line; the users query below has no updated_at
            // filter, so it fetches every user of the family on each run.
            val lastSync = 0L
            Log.d("SupabaseSync", "Syncing table: users, family: $familyId, since: $lastSync")
            val users = manager.supabase.from("users").select(columns = Columns.ALL) {
                filter { eq("family_id", familyId) }
            }.decodeList<UserEntity>()
            // An empty result skips the DAO lookup and writes nothing.
            if (users.isNotEmpty()) {
                val dao = manager.db.userDao()
                // Every fetched row is stored with sync_state forced to 0, whatever value the
                // server sent.
                users.forEach { dao.insert(it.copy(sync_state = 0)) }
            }
        } catch (e: Exception) {
            Log.e("SupabaseSync", "Failed to sync table users: ${e.message}", e)
            // withContext suspends until reportSyncFailure returns on the main dispatcher, so the
            // next table does not start until the failure has been reported.
            withContext(Dispatchers.Main) { reportSyncFailure(manager, "users", e) }
        }

        // The cursor is read from local data before the request; null, which here means there is
        // no stored value for the family, becomes 0L, and 0L means a full fetch.
        val transactionsSince = manager.db.transactionDao().getLastUpdatedAt(familyId) ?: 0L
        try {
            val lastSync = transactionsSince
            Log.d("SupabaseSync", "Syncing table: transactions, family: $familyId, since: $lastSync")
            val transactions = manager.supabase.from("transactions").select(columns = Columns.ALL) {
                filter { 
                    eq("family_id", familyId)
                    // The comparison is strict. For example, if the newest local transaction has
                    // updated_at 500, only rows with updated_at above 500 come back, so a server
                    // row stamped exactly 500 is not fetched again. When lastSync is 0 this filter
                    // is left out and every family row is returned.
                    if (lastSync > 0) gt("updated_at", lastSync)
                }
            }.decodeList<TransactionEntity>()
            if (transactions.isNotEmpty()) {
                val dao = manager.db.transactionDao()
                // Rows pulled from the server are stored with sync_state 0, matching the users
                // table above.
                transactions.forEach { dao.insert(it.copy(sync_state = 0)) }
            }
        } catch (e: Exception) {
            Log.e("SupabaseSync", "Failed to sync table transactions: ${e.message}", e)
            withContext(Dispatchers.Main) { reportSyncFailure(manager, "transactions", e) }
        }

        // Tags follow the same cursor, filter and store pattern as transactions, each with its own
        // cursor taken from the tag DAO.
        val tagsSince = manager.db.tagDao().getLastUpdatedAt(familyId) ?: 0L
        try {
            val lastSync = tagsSince
            Log.d("SupabaseSync", "Syncing table: tags, family: $familyId, since: $lastSync")
            val tags = manager.supabase.from("tags").select(columns = Columns.ALL) {
                filter { 
                    eq("family_id", familyId)
                    if (lastSync > 0) gt("updated_at", lastSync)
                }
            }.decodeList<TagEntity>()
            if (tags.isNotEmpty()) {
                val dao = manager.db.tagDao()
                tags.forEach { dao.insert(it.copy(sync_state = 0)) }
            }
        } catch (e: Exception) {
            Log.e("SupabaseSync", "Failed to sync table tags: ${e.message}", e)
            withContext(Dispatchers.Main) { reportSyncFailure(manager, "tags", e) }
        }

        val goalsSince = manager.db.goalDao().getLastUpdatedAt(familyId) ?: 0L
        try {
            val lastSync = goalsSince
            Log.d("SupabaseSync", "Syncing table: goals, family: $familyId, since: $lastSync")
            val goals = manager.supabase.from("goals").select(columns = Columns.ALL) {
                filter { 
                    eq("family_id", familyId)
                    if (lastSync > 0) gt("updated_at", lastSync)
                }
            }.decodeList<GoalEntity>()
            if (goals.isNotEmpty()) {
                val dao = manager.db.goalDao()
                goals.forEach { dao.insert(it.copy(sync_state = 0)) }
            }
        } catch (e: Exception) {
            Log.e("SupabaseSync", "Failed to sync table goals: ${e.message}", e)
            withContext(Dispatchers.Main) { reportSyncFailure(manager, "goals", e) }
        }

        val tasksSince = manager.db.taskDao().getLastUpdatedAt(familyId) ?: 0L
        try {
            val lastSync = tasksSince
            Log.d("SupabaseSync", "Syncing table: tasks, family: $familyId, since: $lastSync")
            val tasks = manager.supabase.from("tasks").select(columns = Columns.ALL) {
                filter { 
                    eq("family_id", familyId)
                    if (lastSync > 0) gt("updated_at", lastSync)
                }
            }.decodeList<TaskEntity>()
            if (tasks.isNotEmpty()) {
                val dao = manager.db.taskDao()
                tasks.forEach { dao.insert(it.copy(sync_state = 0)) }
            }
        } catch (e: Exception) {
            Log.e("SupabaseSync", "Failed to sync table tasks: ${e.message}", e)
            withContext(Dispatchers.Main) { reportSyncFailure(manager, "tasks", e) }
        }

        // Investment products are synced before investments because the order of the statements in
        // run is fixed.
        val productsSince = manager.db.investmentProductDao().getLastUpdatedAt(familyId) ?: 0L
        try {
            val lastSync = productsSince
            Log.d("SupabaseSync", "Syncing table: investment_products, family: $familyId, since: $lastSync")
            val products = manager.supabase.from("investment_products").select(columns = Columns.ALL) {
                filter { 
                    eq("family_id", familyId)
                    if (lastSync > 0) gt("updated_at", lastSync)
                }
            }.decodeList<InvestmentProductEntity>()
            if (products.isNotEmpty()) {
                val dao = manager.db.investmentProductDao()
                products.forEach { dao.insert(it.copy(sync_state = 0)) }
            }
        } catch (e: Exception) {
            Log.e("SupabaseSync", "Failed to sync table investment_products: ${e.message}", e)
            withContext(Dispatchers.Main) { reportSyncFailure(manager, "investment_products", e) }
        }

        // This is the last table in the cycle. Its cursor comes from the investment DAO and is
        // independent of the product cursor.
        val investmentsSince = manager.db.investmentDao().getLastUpdatedAt(familyId) ?: 0L
        try {
            val lastSync = investmentsSince
            Log.d("SupabaseSync", "Syncing table: investments, family: $familyId, since: $lastSync")
            val investments = manager.supabase.from("investments").select(columns = Columns.ALL) {
                filter { 
                    eq("family_id", familyId)
                    if (lastSync > 0) gt("updated_at", lastSync)
                }
            }.decodeList<InvestmentEntity>()
            if (investments.isNotEmpty()) {
                val dao = manager.db.investmentDao()
                investments.forEach { dao.insert(it.copy(sync_state = 0)) }
            }
        } catch (e: Exception) {
            Log.e("SupabaseSync", "Failed to sync table investments: ${e.message}", e)
            withContext(Dispatchers.Main) { reportSyncFailure(manager, "investments", e) }
        }

        // Sync user messages after data sync
        manager.syncUserMessages()
        // This line is reached even when some tables failed, because each table's errors are
        // caught inside its own block.
        Log.i("SupabaseSync", "Data sync cycle finished")
    }
}
