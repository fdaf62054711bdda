package com.example.childmoney

import android.app.Application
import android.content.Context
import android.os.Looper
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.db.UserEntity
import com.example.childmoney.sync.SupabaseManager
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

/**
 * What every test shares. The Room database and SupabaseManager are singletons that outlive a test
 * in one JVM, so the stand-ins are started once and each test starts from empty tables.
 */
object TestEnv {
    val standIns: StandIns by lazy { StandIns().also { it.start() } }

    /**
     * The app with no saved user, its server setting on the stand-ins, Room emptied, and a
     * SupabaseManager of its own, as at a process start: an earlier test's realtime channel would
     * bring that test's changes into this one.
     */
    fun reset(): Application {
        val app = RuntimeEnvironment.getApplication() as ChildMoneyApplication
        runBlocking { app.supabaseManager.supabase.realtime.removeAllChannels() }
        SupabaseManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.supabaseManager = SupabaseManager.getInstance(app)
        app.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences(ServerConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(ServerConfig.KEY_BASE_URL, standIns.baseUrl).commit()
        io { db().clearAllTables() }
        return app
    }

    /**
     * Ends a test: the sync listener and the realtime channels go, and work still in flight lands
     * while this test's app is alive, so that none reaches the next test's main looper.
     */
    fun finish() {
        val manager = (RuntimeEnvironment.getApplication() as ChildMoneyApplication).supabaseManager
        manager.setUpdateListener(null)
        runBlocking { manager.supabase.realtime.removeAllChannels() }
        waitFor(300) { false }
    }

    fun db(): AppDatabase = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

    /** Runs [block] off the main thread, as Room asks, and waits for it. */
    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Saves a parent as the signed-in owner and one child as the current child, as sign-in and
     * the add-child dialog do; returns the child's id.
     */
    fun saveParentAndChild(family: String = "family-1", childName: String = "小明"): String {
        val app = RuntimeEnvironment.getApplication()
        val parent = UserEntity(id = "parent-1", name = "爸爸", role = "parent", family_id = family, openid = family)
        val child = UserEntity(id = "child-1", name = childName, role = "child", family_id = family)
        io { db().userDao().insert(parent); db().userDao().insert(child) }
        app.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE).edit()
            .putString("owner_user_id", parent.id)
            .putString("wechat_openid", family)
            .putString("user_role", "parent")
            .putString("current_user_id", child.id)
            .commit()
        return child.id
    }

    /** Runs [block] with [locale] as the default, as on a device set to that language. */
    fun <T> inLocale(locale: Locale, block: () -> T): T {
        val before = Locale.getDefault()
        Locale.setDefault(locale)
        try { return block() } finally { Locale.setDefault(before) }
    }

    /** Lets the main looper and background work run until [done] holds, for at most [millis]. */
    fun waitFor(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
