package com.example.childmoney

import android.app.Application
import androidx.work.Configuration
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.sync.SupabaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 全局 Application 类：负责管理 App 级单例（如 SupabaseManager）。
 * 作用：
 * - 提供全局可访问的实例；
 * - 在进程启动时初始化同步管理者，并在已保存用户 ID 时拉取全量数据、启动实时同步。
 */
class ChildMoneyApplication : Application(), Configuration.Provider {
    companion object {
        /**
         * 全局单例引用：在 onCreate 中赋值。
         */
        private lateinit var instance: ChildMoneyApplication
        /**
         * Throws UninitializedPropertyAccessException if called before onCreate assigns instance,
         * for example from a ContentProvider, which Android starts before Application.onCreate.
         */
        fun getInstance(): ChildMoneyApplication = instance
    }
    /** 全局同步管理者：负责全量拉取与实时同步。 */
    lateinit var supabaseManager: SupabaseManager
    /**
     * 应用级协程作用域：生命周期贯穿 Application。
     * 设计：
     * - SupervisorJob：子任务异常互不影响；
     * - Dispatchers.Main：通用默认调度上下文（子协程可按需切换到 IO）。
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // 赋值全局单例
        instance = this
        // 初始化同步管理者
        supabaseManager = SupabaseManager.getInstance(this)
        // 若 SharedPreferences 中已保存 owner_user_id，则启动全量拉取 + 实时同步
        val prefs = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE)
        // With no saved id, this method starts neither the full pull nor realtime sync.
        val savedUserId = prefs.getString("owner_user_id", null)
        if (savedUserId != null) {
            // 先查本地 DB 拿到 family_id 再用于拉取和订阅；查不到时直接使用该 ID。
            applicationScope.launch(Dispatchers.IO) {
                val familyId = AppDatabase.getDatabase(this@ChildMoneyApplication)
                    .userDao().getUserById(savedUserId)?.family_id
                    ?: savedUserId
                // The pull and the subscription share one coroutine, so an exception from
                // fetchFullData means startRealtimeSync never runs.
                supabaseManager.fetchFullData(familyId)
                supabaseManager.startRealtimeSync(familyId)
            }
        }
    }

    /** WorkManager starts on demand from this configuration (no androidx.startup needed). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
