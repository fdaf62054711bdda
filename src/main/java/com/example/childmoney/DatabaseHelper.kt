/*
 * Wraps the DAOs of AppDatabase behind blocking calls for the money app's users, reward tasks,
 * transactions, tags, wish-list goals, investment products and investments. Each public method
 * runs its queries on Dispatchers.IO inside runBlocking, so the caller's thread waits for the
 * result. Writes resolve a family id with getFamilyIdForUser, stamp updated_at and a sync_state (1
 * for edits, 2 for logical deletes), and then call triggerSync, which pushes that family's local
 * changes through SupabaseManager in the background. Reads map entities to plain model objects by
 * position. processAllRecurringTasks drives allowances and investment maturity for every user, and
 * a companion Mutex keeps maturity passes from overlapping.
 */
package com.example.childmoney

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.db.GoalEntity
import com.example.childmoney.db.InvestmentEntity
import com.example.childmoney.db.InvestmentProductEntity
import com.example.childmoney.db.TagEntity
import com.example.childmoney.db.TaskEntity
import com.example.childmoney.db.TransactionEntity
import com.example.childmoney.sync.SupabaseManager
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Extends SQLiteOpenHelper with the application context, name and version, but its table hooks are
 * empty, so all storage goes through AppDatabase.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {

    // 数据库访问
    internal val db = AppDatabase.getDatabase(context)
    /**
     * Shared by every sync launched from this instance.
     */
    private val supabaseManager = SupabaseManager.getInstance(context)
    /**
     * Nothing in this class cancels this scope, so each coroutine launched by triggerSync runs on
     * independently of the call that started it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    companion object {
        private const val DATABASE_NAME = "child_money.db"
        // Only passed to SQLiteOpenHelper; with onUpgrade empty, raising it runs no migration
        // here.
        private const val DATABASE_VERSION = 13

        // 常量定义
        const val ROLE_PARENT = "parent"
        const val ROLE_CHILD = "child"

        // Stored in TransactionEntity.type; TYPE_INTEREST is written by processInvestments for
        // matured interest.
        const val TYPE_INCOME = 0
        const val TYPE_EXPENSE = 1
        const val TYPE_INTEREST = 2
        const val TYPE_REGULAR = 3
        
        // Task lifecycle values; addTask always starts at TASK_STATUS_ACTIVE, and updateTaskStatus
        // writes any value it is given without checking the transition.
        const val TASK_STATUS_ACTIVE = 0
        const val TASK_STATUS_FINISHED = 1 // 提交待确认
        const val TASK_STATUS_CONFIRMED = 2 // 已完成

        // 所有实例共用，避免重复处理到期理财
        internal val processingMutex = Mutex()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // 不通过 SQLiteOpenHelper 建表
    }

    /**
     * Empty, so a version change leaves the schema untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
    
    // --- 用户管理 ---
    
    internal fun getFamilyIdForUser(userId: String): String? {
        val user = db.userDao().getUserById(userId)
        // The user's own family_id always wins when present.
        if (user?.family_id != null) return user.family_id
        
        // Fallback: use the stored owner's family ID, the WeChat OpenID or the owner ID
        val prefs = context.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        val ownerId = prefs.getString("owner_user_id", null)
        if (ownerId != null) {
            val owner = db.userDao().getUserById(ownerId)
            val defaultFamilyId = prefs.getString("wechat_openid", null)
            // If the owner row is missing or has no family, the stored OpenID is used, and failing
            // that the owner id string itself, e.g. owner "u1" with neither gives "u1".
            return owner?.family_id ?: defaultFamilyId ?: ownerId
        }
        
        // A null result makes triggerSync return at once, so writes for such a user are saved
        // locally with a null family_id and nothing is pushed.
        return null
    }
    
    internal fun triggerSync(familyId: String?) {
        if (familyId == null) return
        // Fire-and-forget: the calling method returns before the push finishes, several pushes can
        // run at once, and a failure is only printed, with no retry here.
        scope.launch {
            try {
                supabaseManager.pushLocalChanges(familyId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }



    /**
     * Blocks the calling thread until the insert finishes; userId may be any object and is
     * compared as its string form.
     */
    fun addTask(userId: Any, name: String, reward: Double, deadline: Long): Long = runBlocking(Dispatchers.IO) {
        val familyId = getFamilyIdForUser(userId.toString())
        val task = TaskEntity(
            user_id = userId.toString(),
            family_id = familyId,
            name = name,
            reward = reward,
            deadline = deadline,
            status = TASK_STATUS_ACTIVE
        )
        db.taskDao().insert(task)
        triggerSync(familyId)
        return@runBlocking 0L // The inserted row ID is not returned
    }

    fun updateTaskStatus(taskId: Any, status: Int) = runBlocking(Dispatchers.IO) {
        // The block's inferred result is Unit?, so null tells the caller no task had that id; the
        // other update and delete methods follow the same pattern.
        val task = db.taskDao().getTaskById(taskId.toString()) ?: return@runBlocking null
        val updated = task.copy(
            status = status,
            updated_at = System.currentTimeMillis(),
            sync_state = 1
        )
        db.taskDao().update(updated)
        triggerSync(task.family_id)
    }

    fun deleteTask(taskId: Any) = runBlocking(Dispatchers.IO) {
        val task = db.taskDao().getTaskById(taskId.toString()) ?: return@runBlocking null
        val deleted = task.copy(
            updated_at = System.currentTimeMillis(),
            sync_state = 2
        )
        // Deletion is logical. The row is kept with sync_state 2 so the delete can be pushed,
        // while edits use sync_state 1.
        db.taskDao().update(deleted)
        triggerSync(task.family_id)
    }

    /**
     * Fields are passed to User by position, so the constructor's parameter order must match this
     * list.
     */
    fun getUser(userId: Any): User? = runBlocking(Dispatchers.IO) {
        val entity = db.userDao().getUserById(userId.toString()) ?: return@runBlocking null
        return@runBlocking User(entity.id, entity.name, entity.gender, entity.age, entity.regular_amount, entity.regular_frequency, entity.role, entity.family_id, entity.invitation_code)
    }

    fun getUsers(): List<User> = runBlocking(Dispatchers.IO) {
        // Returns every user row in the local database, with no family filter applied here.
        db.userDao().getAllUsers().map { 
            User(it.id, it.name, it.gender, it.age, it.regular_amount, it.regular_frequency, it.role, it.family_id, it.invitation_code) 
        }
    }

    fun updateUserSetting(userId: Any, regularAmount: Double, regularFrequency: Int) = runBlocking(Dispatchers.IO) {
        val user = db.userDao().getUserById(userId.toString()) ?: return@runBlocking null
        val updated = user.copy(
            regular_amount = regularAmount,
            regular_frequency = regularFrequency,
            updated_at = System.currentTimeMillis(),
            sync_state = 1
        )
        // The update is written before the allowance pass so that pass reads the new amount and
        // frequency.
        db.userDao().update(updated)
        triggerSync(user.family_id)

        // Trigger regular allowances immediately
        processRegularAllowances(user.id)
    }

    fun getBalance(userId: Any): Double = runBlocking(Dispatchers.IO) {
        // The balance is taken as of the current time; a null from the DAO becomes 0.0.
        db.transactionDao().getBalanceAt(userId.toString(), System.currentTimeMillis()) ?: 0.0
    }

    // --- 理财功能管理 ---

    fun addInvestmentProduct(userId: Any, name: String, duration: Int, unit: Int, rate: Double): Long = runBlocking(Dispatchers.IO) {
        val familyId = getFamilyIdForUser(userId.toString())
        val p = InvestmentProductEntity(
            user_id = userId.toString(),
            family_id = familyId,
            name = name,
            duration = duration,
            unit = unit,
            rate = rate
        )
        // duration and unit are stored as given; processInvestments computes interest from an
        // investment's own start and end times, not from these fields.
        db.investmentProductDao().insert(p)
        triggerSync(familyId)
        return@runBlocking 0L
    }

    fun updateInvestmentProduct(id: Any, name: String, duration: Int, unit: Int, rate: Double) = runBlocking(Dispatchers.IO) {
        val p = db.investmentProductDao().getProductById(id.toString()) ?: return@runBlocking null
        val updated = p.copy(
            name = name,
            duration = duration,
            unit = unit,
            rate = rate,
            updated_at = System.currentTimeMillis(),
            sync_state = 1
        )
        db.investmentProductDao().update(updated)
        triggerSync(p.family_id)
    }

    fun deleteInvestmentProduct(id: Any) = runBlocking(Dispatchers.IO) {
        val p = db.investmentProductDao().getProductById(id.toString()) ?: return@runBlocking null
        val deleted = p.copy(
            updated_at = System.currentTimeMillis(),
            sync_state = 2
        )
        db.investmentProductDao().update(deleted)
        triggerSync(p.family_id)
    }

    fun getTags(type: Int): List<Tag> = runBlocking(Dispatchers.IO) {
        val entities = db.tagDao().getTagsByType(type)
        // The built-in defaults are returned but never inserted, and they carry an empty id.
        if (entities.isEmpty()) {
            // Every type other than TYPE_EXPENSE, including TYPE_INTEREST and TYPE_REGULAR, gets
            // the income defaults, each tagged TYPE_INCOME.
            if (type != TYPE_EXPENSE) {
                listOf(
                    Tag("", TYPE_INCOME, "红包", "🧧", "#ff6b6b"),
                    Tag("", TYPE_INCOME, "学习奖励", "📚", "#6ED470"),
                    Tag("", TYPE_INCOME, "劳动收获", "🧹", "#51cf66")
                )
            } else {
                listOf(
                    Tag("", TYPE_EXPENSE, "实物", "🛍️", "#ff6b6b"),
                    Tag("", TYPE_EXPENSE, "体验", "🎢", "#ffa94d"),
                    Tag("", TYPE_EXPENSE, "自由支配", "🎈", "#ffd43b")
                )
            }
        } else {
            entities.map { Tag(it.id, it.type, it.name, it.icon, it.color) }
        }
    }

    fun addTransaction(
        userId: Any,
        type: Int,
        amount: Double,
        tag: String,
        note: String,
        timestamp: Long = System.currentTimeMillis()
    ): Long = runBlocking(Dispatchers.IO) {
        // timestamp defaults to now but may be backdated; amount is stored as passed, and this
        // method does not change its sign by type.
        val familyId = getFamilyIdForUser(userId.toString())
        val trans = TransactionEntity(
            user_id = userId.toString(),
            family_id = familyId,
            type = type,
            amount = amount,
            timestamp = timestamp,
            tag = tag,
            note = note
        )
        db.transactionDao().insert(trans)
        triggerSync(familyId)
        return@runBlocking 0L
    }

    fun updateTransaction(
        id: Any,
        amount: Double,
        note: String,
        tag: String
    ) = runBlocking(Dispatchers.IO) {
        val trans = db.transactionDao().getTransactionById(id.toString()) ?: return@runBlocking null
        // type and timestamp are kept; only amount, note and tag can change.
        val updated = trans.copy(
            amount = amount,
            note = note,
            tag = tag,
            updated_at = System.currentTimeMillis(),
            sync_state = 1
        )
        db.transactionDao().update(updated)
        triggerSync(trans.family_id)
    }

    fun deleteTransaction(id: Any) = runBlocking(Dispatchers.IO) {
        val trans = db.transactionDao().getTransactionById(id.toString()) ?: return@runBlocking null
        val deleted = trans.copy(
            updated_at = System.currentTimeMillis(),
            sync_state = 2
        )
        db.transactionDao().update(deleted)
        triggerSync(trans.family_id)
    }

    // --- 心愿单管理 ---

    fun addGoal(userId: Any, name: String, targetAmount: Double, type: Int, description: String, icon: String): Long = runBlocking(Dispatchers.IO) {
        val familyId = getFamilyIdForUser(userId.toString())
        val g = GoalEntity(
            user_id = userId.toString(),
            family_id = familyId,
            name = name,
            target_amount = targetAmount,
            type = type,
            description = description,
            icon = icon
        )
        db.goalDao().insert(g)
        triggerSync(familyId)
        return@runBlocking 0L
    }

    fun updateGoal(
        id: String,
        name: String,
        targetAmount: Double,
        type: Int,
        description: String,
        icon: String
    ) = runBlocking(Dispatchers.IO) {
        val g = db.goalDao().getGoalById(id) ?: return@runBlocking null
        val updated = g.copy(
            name = name,
            target_amount = targetAmount,
            type = type,
            description = description,
            icon = icon,
            updated_at = System.currentTimeMillis(),
            sync_state = 1
        )
        db.goalDao().update(updated)
        triggerSync(g.family_id)
    }

    fun deleteGoal(id: String) = runBlocking(Dispatchers.IO) {
        val g = db.goalDao().getGoalById(id) ?: return@runBlocking null
        val deleted = g.copy(
            updated_at = System.currentTimeMillis(),
            sync_state = 2
        )
        db.goalDao().update(deleted)
        triggerSync(g.family_id)
    }

    fun getGoal(id: String): Goal? = runBlocking(Dispatchers.IO) {
        return@runBlocking db.goalDao().getGoalById(id)?.let {
            Goal(it.id, it.user_id, it.name, it.target_amount, it.type, it.status, it.completed_at, it.description, it.icon)
        }
    }

    fun getActiveGoalsCount(userId: String): Int = runBlocking(Dispatchers.IO) {
        return@runBlocking db.goalDao().getActiveGoals(userId).size
    }

    fun cleanupRedeemedGoals(userId: String) = runBlocking(Dispatchers.IO) {
        val familyId = getFamilyIdForUser(userId)
        
        // 1. Delete goals older than 3 years
        val threeYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -3) }.timeInMillis
        // Rows removed by this hard delete get no sync_state 2 marker, and sync below only runs
        // when the count limit is hit.
        db.goalDao().deleteExpiredGoals(userId, threeYearsAgo)

        // 2. Logical delete by count (keep at most 500)
        val oldest = db.goalDao().getOldestRedeemedGoals(userId)
        // Marks the first entries of the list, so the DAO's ordering decides which goals go: with
        // 503 redeemed goals, toDelete is 3 and oldest[0], oldest[1] and oldest[2] get sync_state
        // 2, leaving 500.
        if (oldest.size > 500) {
            val toDelete = oldest.size - 500
            for (i in 0 until toDelete) {
                val g = oldest[i]
                val updated = g.copy(
                    updated_at = System.currentTimeMillis(),
                    sync_state = 2
                )
                db.goalDao().update(updated)
            }
            // One sync covers all marked goals, and it only happens when the count limit was
            // exceeded.
            triggerSync(familyId)
        }
    }

    fun cleanupHistoryTasks(userId: String) = runBlocking(Dispatchers.IO) {
        val familyId = getFamilyIdForUser(userId)
        
        // 1. Delete tasks older than 1 year
        val oneYearAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -1) }.timeInMillis
        // As with goals, rows removed by this hard delete get no sync_state 2 marker.
        db.taskDao().deleteExpiredTasks(userId, oneYearAgo)

        // 2. Logical delete by count (keep at most 1000)
        val oldest = db.taskDao().getOldestHistoryTasks(userId)
        // Example: 1003 history tasks gives toDelete 3, so oldest[0..2] are marked deleted and
        // 1000 remain.
        if (oldest.size > 1000) {
            val toDelete = oldest.size - 1000
            for (i in 0 until toDelete) {
                val t = oldest[i]
                val updated = t.copy(
                    updated_at = System.currentTimeMillis(),
                    sync_state = 2
                )
                db.taskDao().update(updated)
            }
            triggerSync(familyId)
        }
    }

    fun addInvestment(userId: Any, productId: String, amount: Double, startTime: Long, endTime: Long) = runBlocking(Dispatchers.IO) {
        val familyId = getFamilyIdForUser(userId.toString())
        val entity = InvestmentEntity(
            user_id = userId.toString(),
            family_id = familyId,
            product_id = productId,
            amount = amount,
            start_time = startTime,
            end_time = endTime
        )
        // Only the investment row is written; no expense transaction for the invested amount is
        // created here. endTime must be later than startTime for processInvestments to pay
        // positive interest.
        db.investmentDao().insert(entity)
        triggerSync(familyId)
    }

    fun addTag(type: Int, name: String, icon: String, color: String) = runBlocking(Dispatchers.IO) {
        // Tags belong to the family, not to a user; without a stored owner id the method returns
        // without inserting anything.
        val ownerId = context.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE).getString("owner_user_id", null) ?: return@runBlocking
        val familyId = getFamilyIdForUser(ownerId)
        val entity = TagEntity(
            family_id = familyId,
            type = type,
            name = name,
            icon = icon,
            color = color
        )
        db.tagDao().insert(entity)
        triggerSync(familyId)
    }

    fun deleteTag(id: Any) = runBlocking(Dispatchers.IO) {
        // Finds the tag by scanning all tags and comparing string ids, since the id is only known
        // as its string form.
        val tag = db.tagDao().getAllTags().firstOrNull { it.id == id.toString() } ?: return@runBlocking null
        val deleted = tag.copy(
            updated_at = System.currentTimeMillis(),
            sync_state = 2
        )
        db.tagDao().update(deleted)
        triggerSync(tag.family_id)
    }

    // --- 查询方法 ---

    fun getHistoryTasks(userId: Any): List<RewardTask> = runBlocking(Dispatchers.IO) {
        db.taskDao().getHistoryTasks(userId.toString()).map { 
            // Passes updated_at, which getTasks below leaves out.
            RewardTask(it.id, it.user_id, it.name, it.reward, it.deadline, it.status, it.updated_at) 
        }
    }

    fun getTasks(userId: Any): List<RewardTask> = runBlocking(Dispatchers.IO) {
        db.taskDao().getActiveTasks(userId.toString()).map { 
            RewardTask(it.id, it.user_id, it.name, it.reward, it.deadline, it.status) 
        }
    }

    fun getInvestmentProducts(userId: Any): List<InvestmentProduct> = runBlocking(Dispatchers.IO) {
        db.investmentProductDao().getProductsByUserId(userId.toString()).map { 
            InvestmentProduct(it.id, it.user_id, it.name, it.duration, it.unit, it.rate) 
        }
    }

    fun getInvestmentProduct(id: Any): InvestmentProduct? = runBlocking(Dispatchers.IO) {
        return@runBlocking db.investmentProductDao().getProductById(id.toString())?.let {
            InvestmentProduct(it.id, it.user_id, it.name, it.duration, it.unit, it.rate)
        }
    }

    fun getTransactions(userId: Any): List<Transaction> = runBlocking(Dispatchers.IO) {
        db.transactionDao().getTransactionsByUserId(userId.toString()).map { 
            Transaction(it.id, it.type, it.amount, it.timestamp, it.tag, it.note) 
        }
    }

    fun getTransaction(id: Any): Transaction? = runBlocking(Dispatchers.IO) {
        return@runBlocking db.transactionDao().getTransactionById(id.toString())?.let {
            Transaction(it.id, it.type, it.amount, it.timestamp, it.tag, it.note)
        }
    }

    fun getMonthlyIncome(userId: Any, year: Int, month: Int): Double = runBlocking(Dispatchers.IO) {
        return@runBlocking computeMonthlyIncome(year, month, userId)
    }

    fun getMonthlyExpense(userId: Any, year: Int, month: Int): Double = runBlocking(Dispatchers.IO) {
        return@runBlocking computeMonthlyExpense(year, month, userId)
    }

    fun getRedeemedGoals(userId: Any): List<Goal> = runBlocking(Dispatchers.IO) {
        db.goalDao().getRedeemedGoals(userId.toString()).map { 
            Goal(it.id, it.user_id, it.name, it.target_amount, it.type, it.status, it.completed_at, it.description, it.icon) 
        }
    }

    fun getActiveInvestments(userId: Any): List<Investment> = runBlocking(Dispatchers.IO) {
        db.investmentDao().getActiveInvestments(userId.toString()).map { entity ->
            val product = db.investmentProductDao().getProductById(entity.product_id)
            // One product lookup per investment; a missing product yields the placeholder name and
            // a rate of 0.0 rather than skipping the row.
            Investment(entity.id, entity.user_id, entity.product_id, product?.name ?: "未知产品", entity.amount, entity.start_time, entity.end_time, entity.status, product?.rate ?: 0.0)
        }
    }

    fun getCompletedInvestments(userId: Any): List<Investment> = runBlocking(Dispatchers.IO) {
        db.investmentDao().getCompletedInvestments(userId.toString()).map { entity ->
            val product = db.investmentProductDao().getProductById(entity.product_id)
            Investment(entity.id, entity.user_id, entity.product_id, product?.name ?: "未知产品", entity.amount, entity.start_time, entity.end_time, entity.status, product?.rate ?: 0.0)
        }
    }

    fun processInvestments(userId: Any) = runBlocking(Dispatchers.IO) {
        // The lock is held for the whole pass, so a concurrent caller, from any instance, only
        // reads the active list after this pass has written its status updates.
        processingMutex.withLock {
            val active = db.investmentDao().getActiveInvestments(userId.toString())
            val now = System.currentTimeMillis()
            var processed = false
            for (inv in active) {
                // An investment matures once now reaches its end_time; earlier ones are left
                // untouched.
                if (now >= inv.end_time) {
                    // If the product is gone, the investment stays active and is retried on every
                    // later pass.
                    val product = db.investmentProductDao().getProductById(inv.product_id) ?: continue
                    val principal = inv.amount
                    val rate = product.rate
                    val duration = inv.end_time - inv.start_time
                    // Duration in fractional days; the 1000.0 makes the division floating-point,
                    // so 36 hours gives 1.5.
                    val days = duration / (24 * 3600 * 1000.0)
                    // Simple interest on a 365-day year with rate in percent: principal 1000, rate
                    // 3.65, 30 days gives 1000 × 0.0365 × 30/365 = 3.0.
                    val interest = principal * (rate / 100.0) * (days / 365.0)

                    // Update investment status
                    val invUpdated = inv.copy(
                        status = 1,
                        updated_at = now,
                        sync_state = 1
                    )
                    db.investmentDao().update(invUpdated)
                    processed = true

                    // Add Principal Transaction
                    db.transactionDao().insert(TransactionEntity(
                        family_id = inv.family_id,
                        user_id = inv.user_id,
                        type = TYPE_INCOME,
                        amount = principal,
                        timestamp = inv.end_time,
                        tag = "理财本金",
                        note = "理财到期赎回本金: ${product.name}"
                    ))

                    // Add Interest Transaction
                    db.transactionDao().insert(TransactionEntity(
                        family_id = inv.family_id,
                        user_id = inv.user_id,
                        type = TYPE_INTEREST,
                        amount = interest,
                        timestamp = inv.end_time,
                        tag = "理财利息",
                        note = "理财到期收益: ${product.name}"
                    ))
                }
            }
            // One sync after the loop; the family is resolved from userId rather than from each
            // investment's family_id.
            if (processed) {
                triggerSync(getFamilyIdForUser(userId.toString()))
            }
        }
    }

    fun getFinishedTaskCount(userId: Any): Int = runBlocking(Dispatchers.IO) {
        return@runBlocking db.taskDao().getFinishedTaskCount(userId.toString())
    }

    /**
     * Resets the data of the given user.
     */
    fun resetUserData(userId: Any): Unit = runBlocking(Dispatchers.IO) {
        // Runs clearUserData on the IO dispatcher and blocks until it returns; no sync is
        // triggered here.
        clearUserData(userId)
    }

    /**
     * Processes regular allowances for the given user.
     */
    fun processRegularAllowances(userId: Any): Unit = runBlocking(Dispatchers.IO) {
        // Also called from updateUserSetting and processAllRecurringTasks, which are already
        // inside runBlocking, so there it runs as a nested blocking call.
        applyRegularAllowances(userId)
    }

    /**
     * runBlocking throws InterruptedException if the waiting thread is interrupted.
     */
    @Throws(InterruptedException::class)
    fun processAllRecurringTasks() = runBlocking(Dispatchers.IO) {
        // Handles every local user in turn, allowances before investments; an exception from
        // either call ends the loop for the remaining users.
        val users = db.userDao().getAllUsers()
        for (user in users) {
            processRegularAllowances(user.id)
            processInvestments(user.id)
        }
    }

}
