package com.example.childmoney.sync

import android.content.Context
import android.util.Log
import com.example.childmoney.ServerConfig
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.db.BaseDao
import com.example.childmoney.db.GoalEntity
import com.example.childmoney.db.InvestmentEntity
import com.example.childmoney.db.InvestmentProductEntity
import com.example.childmoney.db.MessageEntity
import com.example.childmoney.db.TagEntity
import com.example.childmoney.db.TaskEntity
import com.example.childmoney.db.TransactionEntity
import com.example.childmoney.db.UserEntity
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseExperimental
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.realtime.HasRecord
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.PostgresJoinConfig
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.decodeRecord
import io.github.jan.supabase.serializer.KotlinXSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive

/**
 * App-wide sync with Supabase: full pull, push of local changes, realtime changes of one family.
 * Sync state of the local rows: 1 = new or changed, waiting for the push; 2 = deleted locally,
 * waiting for the delete to be pushed; 0 = in step with the server.
 */
class SupabaseManager private constructor(private val context: Context) {

    interface SyncUpdateListener {
        fun onDataUpdated(table: String, action: String)
        fun onError(error: String)
    }

    companion object {
        private const val TAG = "SupabaseSync"
        private const val SUPABASE_URL = "https://supabase.example"
        private const val SUPABASE_KEY = "YOUR_SUPABASE_ANON_KEY"

        // Tables that carry family_id, subscribed to in realtime
        private val FAMILY_TABLES = listOf(
            "users", "transactions", "tags", "goals", "tasks", "investment_products", "investments"
        )

        @Volatile
        private var INSTANCE: SupabaseManager? = null

        fun getInstance(context: Context): SupabaseManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SupabaseManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Built on first use, so the server setting (ServerConfig) read then is the one in force.
     * Fields at their default values are sent too, so a field set back to its default reaches the
     * server.
     */
    val supabase: SupabaseClient by lazy {
        createSupabaseClient(ServerConfig.url(context, SUPABASE_URL), SUPABASE_KEY) {
            defaultSerializer = KotlinXSerializer(Json { ignoreUnknownKeys = true; encodeDefaults = true })
            install(Postgrest)
            install(Realtime)
        }
    }

    val db: AppDatabase = AppDatabase.getDatabase(context)

    @Volatile
    var updateListener: SyncUpdateListener? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var realtimeFamilyId: String? = null
    private val pushLock = Mutex()

    fun setUpdateListener(listener: SyncUpdateListener?) {
        updateListener = listener
    }

    /** Pulls every table of the family into Room, then the current user's messages. */
    suspend fun fetchFullData(familyId: String) {
        SupabaseFullDataSync(this, familyId).run()
    }

    /**
     * Returns after all eight pushes have finished. One push runs at a time, so the server gets a
     * row's changes in the order they were made.
     */
    suspend fun pushLocalChanges(familyId: String) {
        pushLock.withLock { pushLocalChangesScope(familyId) }
    }

    internal fun CoroutineScope.pushLocalChangesBody(familyId: String): Job =
        pushLocalChanges(this@SupabaseManager, familyId)

    suspend fun pushUsers(familyId: String) {
        val dao = db.userDao()
        pushTable("users", dao, UserEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedUsers().filter { it.family_id == familyId } },
            { dao.getLocallyDeletedUsers().filter { it.family_id == familyId } })
    }

    suspend fun pushTransactions(familyId: String) {
        val dao = db.transactionDao()
        pushTable("transactions", dao, TransactionEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedTransactions().filter { it.family_id == familyId } },
            { dao.getLocallyDeletedTransactions().filter { it.family_id == familyId } })
    }

    suspend fun pushTags(familyId: String) {
        val dao = db.tagDao()
        pushTable("tags", dao, TagEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedTags().filter { it.family_id == familyId } },
            { dao.getLocallyDeletedTags().filter { it.family_id == familyId } })
    }

    suspend fun pushGoals(familyId: String) {
        val dao = db.goalDao()
        pushTable("goals", dao, GoalEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedGoals().filter { it.family_id == familyId } },
            { dao.getLocallyDeletedGoals().filter { it.family_id == familyId } })
    }

    suspend fun pushTasks(familyId: String) {
        val dao = db.taskDao()
        pushTable("tasks", dao, TaskEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedTasks().filter { it.family_id == familyId } },
            { dao.getLocallyDeletedTasks().filter { it.family_id == familyId } })
    }

    suspend fun pushInvestments(familyId: String) {
        val dao = db.investmentDao()
        pushTable("investments", dao, InvestmentEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedInvestments().filter { it.family_id == familyId } },
            { dao.getLocallyDeletedInvestments().filter { it.family_id == familyId } })
    }

    suspend fun pushInvestmentProducts(familyId: String) {
        val dao = db.investmentProductDao()
        pushTable("investment_products", dao, InvestmentProductEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedProducts().filter { it.family_id == familyId } },
            { dao.getLocallyDeletedProducts().filter { it.family_id == familyId } })
    }

    /** Messages belong to no family: all pending ones are pushed. */
    suspend fun pushMessages() {
        val dao = db.messageDao()
        pushTable("messages", dao, MessageEntity::id, { it.copy(sync_state = 0) },
            { dao.getUnsyncedMessages() }, { dao.getLocallyDeletedMessages() })
    }

    /**
     * Upserts the pending rows and marks those still unchanged 0, then deletes the locally deleted rows on the
     * server by id and then in Room. A failure is logged and reported for the table, so it neither
     * cancels the other pushes nor reaches the caller.
     */
    private suspend inline fun <reified T : Any> pushTable(
        table: String,
        dao: BaseDao<T>,
        crossinline idOf: (T) -> String,
        crossinline synced: (T) -> T,
        crossinline pending: () -> List<T>,
        crossinline deleted: () -> List<T>
    ) {
        try {
            val changed = pending()
            if (changed.isNotEmpty()) {
                supabase.from(table).upsert(changed)
                // Only rows unchanged since the upload are marked in step; a newer edit stays pending.
                // The check and the mark are one transaction, so no local write falls between them.
                db.runInTransaction {
                    val current = pending().associateBy { idOf(it) }
                    changed.filter { current[idOf(it)] == it }.forEach { dao.update(synced(it)) }
                }
            }
            deleted().forEach { row ->
                supabase.from(table).delete { filter { eq("id", idOf(row)) } }
                dao.delete(row)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to push table $table: ${e.message}", e)
            reportSyncFailure(this, table, e)
        }
    }

    /** Pulls the messages sent by or to the current openid and stores them as in step. */
    @OptIn(SupabaseExperimental::class)
    suspend fun syncUserMessages() {
        val openid = context.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
            .getString("wechat_openid", null)
        if (openid.isNullOrEmpty()) return
        try {
            // "sender_openid.eq.X,receiver_openid.eq.X", sent as or=(...)
            val orFilter = listOf(
                "sender_openid" to listOf("eq.$openid"),
                "receiver_openid" to listOf("eq.$openid")
            ).joinToString(",", transform = OrFilterFormatter)
            val messages = supabase.from("messages").select(columns = Columns.ALL) {
                params["or"] = listOf("($orFilter)")
            }.decodeList<MessageEntity>()
            val dao = db.messageDao()
            messages.forEach { dao.insert(it.copy(sync_state = 0)) }
            notifyMessagesSynced()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync table messages: ${e.message}", e)
            reportSyncFailure(this, "messages", e)
        }
    }

    /**
     * Subscribes one channel to the changes of every family table; each change is applied to Room
     * and then reported to the listener. A second call for the same family does nothing.
     */
    fun startRealtimeSync(familyId: String) {
        synchronized(this) {
            if (realtimeFamilyId == familyId) return
            realtimeFamilyId = familyId
        }
        scope.launch {
            try {
                val channel = supabase.channel("family_$familyId")
                FAMILY_TABLES.forEach { table ->
                    val config = PostgresJoinConfig("public", table, "family_id=eq.$familyId", "*")
                    with(channel) { addPostgresChange(config) }
                    callbackFlow { awaitPostgresChanges(channel, config) }
                        .onEach { action -> onRealtimeAction(table, action) }
                        .launchIn(this)
                }
                channel.subscribe()
            } catch (e: Exception) {
                Log.e(TAG, "Realtime subscribe failed: ${e.message}", e)
                synchronized(this@SupabaseManager) { realtimeFamilyId = null }
                updateListener?.onError("实时同步失败: ${e.message}")
            }
        }
    }

    /**
     * Stores an inserted or updated row with sync_state 0, removes a deleted one. A row Room holds
     * with a change still waiting to be pushed (sync_state 1 or 2) is left as it is: its own push
     * brings the server in step, and that push's echo then lands here. The check and the store are
     * one transaction, so no local write falls between them.
     */
    internal suspend fun handleRealtimeAction(tableName: String, action: PostgresAction) {
        if (action is HasRecord) db.runInTransaction {
            val id = action.record["id"]?.jsonPrimitive?.content
            if (db.query("SELECT 1 FROM $tableName WHERE id = ? AND sync_state IN (1, 2)", arrayOf(id)).use { it.moveToFirst() }) return@runInTransaction
            when (tableName) {
                "users" -> db.userDao().insert(action.decodeRecord<UserEntity>().copy(sync_state = 0))
                "transactions" -> db.transactionDao().insert(action.decodeRecord<TransactionEntity>().copy(sync_state = 0))
                "tags" -> db.tagDao().insert(action.decodeRecord<TagEntity>().copy(sync_state = 0))
                "goals" -> db.goalDao().insert(action.decodeRecord<GoalEntity>().copy(sync_state = 0))
                "tasks" -> db.taskDao().insert(action.decodeRecord<TaskEntity>().copy(sync_state = 0))
                "investment_products" -> db.investmentProductDao().insert(action.decodeRecord<InvestmentProductEntity>().copy(sync_state = 0))
                "investments" -> db.investmentDao().insert(action.decodeRecord<InvestmentEntity>().copy(sync_state = 0))
            }
        } else if (action is PostgresAction.Delete) {
            // Room deletes by primary key, so a row holding only the id is enough
            val id = action.oldRecord["id"]?.jsonPrimitive?.content ?: return
            when (tableName) {
                "users" -> db.userDao().delete(UserEntity(id = id))
                "transactions" -> db.transactionDao().delete(TransactionEntity(id = id))
                "tags" -> db.tagDao().delete(TagEntity(id = id))
                "goals" -> db.goalDao().delete(GoalEntity(id = id))
                "tasks" -> db.taskDao().delete(TaskEntity(id = id))
                "investment_products" -> db.investmentProductDao().delete(InvestmentProductEntity(id = id))
                "investments" -> db.investmentDao().delete(InvestmentEntity(id = id))
            }
        }
        notifyRealtimeChange(tableName)
    }
}

/** Reports a failed table sync to the listener. */
internal fun reportSyncFailure(manager: SupabaseManager, tableName: String, e: Exception) {
    manager.notifySyncFailure(tableName, e)
}
