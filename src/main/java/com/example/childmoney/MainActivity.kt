/*
 * Hosts the main screen: a four-page pager with a custom bottom bar, a header naming the selected
 * child, and cloud sync for the logged-in owner. onCreate sends the user to LoginActivity and
 * stops when no owner id is saved. Otherwise it wires the views, pager and navigation, then loads
 * the current child and starts sync on background coroutines. Initial sync, realtime messages and
 * picking a child from the avatar menu all end in refreshAllFragments, which asks each attached
 * page to reload. The selected child id is kept both in currentUserId and in prefs under
 * "current_user_id".
 */
package com.example.childmoney

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.sync.SupabaseManager
import com.example.childmoney.sync.SyncWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var db: AppDatabase
    private lateinit var dbHelper: DatabaseHelper
    lateinit var prefs: SharedPreferences
    lateinit var supabaseManager: SupabaseManager
    /**
     * Read from prefs in onCreate; setupSync uses it with !!, which holds because onCreate returns
     * before setup when it is null.
     */
    private var ownerUserId: String? = null
    
    /**
     * Id of the child whose data is shown. It stays null when no user has role "child", because
     * setupCurrentUser returns before assigning it.
     */
    var currentUserId: String? = null
    
    private lateinit var tvUserDisplayName: TextView
    private lateinit var viewPager: ViewPager2
    
    // Bottom Nav
    private lateinit var ivBottomHome: ImageView
    private lateinit var tvBottomHome: TextView
    private lateinit var ivBottomStats: ImageView
    private lateinit var tvBottomStats: TextView
    private lateinit var ivBottomGoal: ImageView
    private lateinit var tvBottomGoal: TextView
    private lateinit var ivBottomSettings: ImageView
    private lateinit var tvBottomSettings: TextView

    // Colors
    private val activeColor = Color.parseColor("#66BB6A")
    /**
     * Tint for the icons and labels of unselected tabs; activeColor marks the selected one in
     * updateBottomNavUI.
     */
    private val inactiveColor = Color.parseColor("#757575")

    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * The night mode is set before super.onCreate so that the forced light theme is in effect when
     * this activity is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 强制亮色模式，不跟随系统深色模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.d(TAG, "onCreate() started")

        // 初始化 Room 和 DatabaseHelper
        db = AppDatabase.getDatabase(this)
        dbHelper = DatabaseHelper(this)
        // Keys read in this class are owner_user_id (login check), wechat_openid (family id
        // fallback) and current_user_id (selected child).
        prefs = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE)
        
        // 初始化全局 SupabaseManager
        supabaseManager = ChildMoneyApplication.getInstance().supabaseManager
        
        // 每次进入 App 尝试从本地获取数据（验证登录状态）
        ownerUserId = prefs.getString("owner_user_id", null)

        Log.d(TAG, "ownerUserId from prefs: $ownerUserId")

        // 检查是否已登录
        if (ownerUserId == null) {
            Log.d(TAG, "No ownerUserId, redirecting to LoginActivity")
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // Order matters: initViews must run first because setupViewPager, setupNavigation and
        // setupCurrentUser (through updateUserDisplay) use the lateinit views it assigns.
        initViews()
        setupViewPager()
        setupNavigation()
        setupCurrentUser()
        setupSync()
        
        // 监听云端更新，收到 Realtime 消息后刷新 UI
        supabaseManager.setUpdateListener(object : SupabaseManager.SyncUpdateListener {
            // The refresh is posted with runOnUiThread so that fragments touch their views on the
            // main thread whatever thread delivers the message.
            override fun onDataUpdated(table: String, action: String) {
                Log.d(TAG, "Realtime update received: $table.$action")
                runOnUiThread {
                    // 所有页面重新加载数据
                    refreshAllFragments()
                }
            }
            
            // Errors are only logged; the UI is not refreshed or notified.
            override fun onError(error: String) {
                Log.e(TAG, "Sync error: $error")
            }
        })
    }
    
    /**
     * Everything runs in one IO coroutine in this order: resolve the family id, pull, push,
     * process recurring tasks, refresh, start realtime, then enqueue periodic work. A failure
     * inside the try skips the remaining steps of that block, but realtime sync and WorkManager
     * still start.
     */
    private fun setupSync() {
        Log.d(TAG, "setupSync() started")
        lifecycleScope.launch(Dispatchers.IO) {
            // 确定 Family ID：优先使用 Room 中的 familyId，其次使用 SharedPreferences 中的 openid
            val familyId = db.userDao().getUserById(ownerUserId!!)?.family_id 
                ?: prefs.getString("wechat_openid", null) 
                ?: ownerUserId!! // 最后的兜底策略
                
            // Example: if Room has no row for the owner id, or its family_id is null, and no
            // wechat_openid is saved, familyId equals the owner id itself.
            Log.d(TAG, "Sync setup: familyId=$familyId")
            
            // 1. 启动时执行：拉取云端全量、推送本地改动、处理定期任务
            try {
                Log.d(TAG, "Starting full data fetch...")
                // fetchFullData runs before pushLocalChanges, and processAllRecurringTasks runs
                // after both.
                supabaseManager.fetchFullData(familyId)
                Log.d(TAG, "Starting initial push...")
                supabaseManager.pushLocalChanges(familyId)
                dbHelper.processAllRecurringTasks()
                // The refresh is moved to the main thread because it reaches fragment UI.
                withContext(Dispatchers.Main) {
                    refreshAllFragments()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Initial sync failed", e)
            }

            // 2. 启动实时同步
            withContext(Dispatchers.Main) {
                // startRealtimeSync is called on the main thread, after the initial pull and push
                // have either finished or failed.
                supabaseManager.startRealtimeSync(familyId)
            }

            // 3. 15分钟兜底：配置 WorkManager 在网络环境下触发后台同步
            val syncConstraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
                
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work; the
            // network constraint delays each run until a connection exists.
            val syncRequest = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(syncConstraints)
                .build()
                
            WorkManager.getInstance(this@MainActivity).enqueue(syncRequest)
        }
    }

    private fun initViews() {
        tvUserDisplayName = findViewById(R.id.tvUserDisplayName)
        
        // Header click to switch user
        findViewById<ImageView>(R.id.ivAvatar).setOnClickListener { showUserSelectionMenu(it) }

        // Init Bottom Nav Views
        ivBottomHome = findViewById(R.id.ivBottomHome)
        tvBottomHome = findViewById(R.id.tvBottomHome)
        ivBottomStats = findViewById(R.id.ivBottomStats)
        tvBottomStats = findViewById(R.id.tvBottomStats)
        ivBottomGoal = findViewById(R.id.ivBottomGoal)
        tvBottomGoal = findViewById(R.id.tvBottomGoal)
        ivBottomSettings = findViewById(R.id.ivBottomSettings)
        tvBottomSettings = findViewById(R.id.tvBottomSettings)

        // Init ViewPager
        viewPager = findViewById(R.id.viewPager)
    }

    /**
     * Positions are 0 home, 1 goal, 2 stats and 3 settings. The same mapping is repeated in
     * onPageSelected, setupNavigation and switchFragment, so all four must change together.
     * offscreenPageLimit 3 with four pages keeps every page's fragment alive, so
     * refreshAllFragments can reach them all.
     */
    private fun setupViewPager() {
        val pagerAdapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 4
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> HomeFragment()
                    1 -> GoalFragment()
                    2 -> StatsFragment()
                    3 -> SettingsFragment()
                    else -> HomeFragment()
                }
            }
        }
        viewPager.adapter = pagerAdapter
        
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val tag = when (position) {
                    0 -> "home"
                    1 -> "goal"
                    2 -> "stats"
                    3 -> "settings"
                    else -> "home"
                }
                // The bottom bar is recolored from the pager's selected position, so swipes and
                // button taps both update it.
                updateBottomNavUI(tag)
            }
        })
        
        // 保持所有页面热加载
        viewPager.offscreenPageLimit = 3 
    }

    private fun setupNavigation() {
        findViewById<LinearLayout>(R.id.btnBottomHome).setOnClickListener {
            // Passing false jumps to the page without the smooth-scroll animation.
            viewPager.setCurrentItem(0, false)
        }
        findViewById<LinearLayout>(R.id.btnBottomGoal).setOnClickListener {
            viewPager.setCurrentItem(1, false)
        }
        findViewById<LinearLayout>(R.id.btnBottomStats).setOnClickListener {
            viewPager.setCurrentItem(2, false)
        }
        findViewById<LinearLayout>(R.id.btnBottomSettings).setOnClickListener {
            viewPager.setCurrentItem(3, false)
        }
    }
    
    // Switches to the page for the tag; the fragment's START_TAB argument picks the goals page's tab
    fun switchFragment(fragment: Fragment, tag: String) {
        // Unknown tags fall back to the home page at position 0.
        val pos = when (tag) {
            "home" -> 0
            "goal" -> 1
            "stats" -> 2
            "settings" -> 3
            else -> 0
        }
        viewPager.setCurrentItem(pos, false)
        // This runs only when the passed fragment has arguments. Bundle.getInt returns 0 when
        // START_TAB is missing, so tab 0 is then selected. The tab is set on the first
        // GoalFragment that has a view, not on the fragment passed in.
        fragment.arguments?.getInt("START_TAB")?.let { tab ->
            supportFragmentManager.fragments.filterIsInstance<GoalFragment>().firstOrNull { it.view != null }?.selectTab(tab)
        }
    }

    /**
     * For the four known tags exactly one icon and label pair gets activeColor; any other tag
     * leaves all four inactive.
     */
    private fun updateBottomNavUI(activeTag: String) {
        ivBottomHome.setColorFilter(if (activeTag == "home") activeColor else inactiveColor)
        tvBottomHome.setTextColor(if (activeTag == "home") activeColor else inactiveColor)
        
        ivBottomStats.setColorFilter(if (activeTag == "stats") activeColor else inactiveColor)
        tvBottomStats.setTextColor(if (activeTag == "stats") activeColor else inactiveColor)
        
        ivBottomGoal.setColorFilter(if (activeTag == "goal") activeColor else inactiveColor)
        tvBottomGoal.setTextColor(if (activeTag == "goal") activeColor else inactiveColor)

        ivBottomSettings.setColorFilter(if (activeTag == "settings") activeColor else inactiveColor)
        tvBottomSettings.setTextColor(if (activeTag == "settings") activeColor else inactiveColor)
    }

    /**
     * Picks the child to show: the saved id if it still matches a child, otherwise the first child
     * returned by getAllUsers.
     */
    private fun setupCurrentUser() {
        lifecycleScope.launch(Dispatchers.IO) {
            val allUsers = db.userDao().getAllUsers()
            val childUsers = allUsers.filter { it.role == "child" }
            
            // With no child users, the header text stays as it is and currentUserId stays null.
            if (childUsers.isEmpty()) {
                return@launch
            }

            // Priority: Saved ID -> First Child
            var targetId = prefs.getString("current_user_id", null)
            var targetUser = childUsers.find { it.id == targetId }

            // Example: the saved id "c2" no longer matches any child, so the first child is chosen
            // and its id replaces "c2" in prefs below.
            if (targetUser == null) {
                targetUser = childUsers[0]
                targetId = targetUser.id
            }

            // Switch UI on Main Thread
            currentUserId = targetId
            withContext(Dispatchers.Main) {
                // targetUser is non-null here because the branch above replaces a null result with
                // childUsers[0].
                updateUserDisplay(targetUser!!.name)
                // Save the selected user
                prefs.edit().putString("current_user_id", currentUserId).apply()
            }
        }
    }

    /**
     * The header shows the name followed by a fixed suffix.
     */
    fun updateUserDisplay(name: String) {
        tvUserDisplayName.text = "${name}的零钱罐"
    }

    /**
     * Child users are reloaded on every tap, so the menu reflects the current database contents.
     */
    private fun showUserSelectionMenu(view: View) {
        lifecycleScope.launch(Dispatchers.IO) {
            val allUsers = db.userDao().getAllUsers()
            val childUsers = allUsers.filter { it.role == "child" }
            
            withContext(Dispatchers.Main) {
                val popup = PopupMenu(this@MainActivity, view)
                childUsers.forEachIndexed { index, user ->
                    popup.menu.add(0, index, index, user.name)
                }
                popup.setOnMenuItemClickListener { item ->
                    val selectedUser = childUsers.getOrNull(item.itemId)
                    // Choosing the child already shown changes nothing and triggers no refresh.
                    // With no child users, the menu opens empty.
                    if (selectedUser != null && currentUserId != selectedUser.id) {
                        currentUserId = selectedUser.id
                        updateUserDisplay(selectedUser.name)
                        prefs.edit().putString("current_user_id", currentUserId).apply()
                        // 回到 Fragment 重新加载数据的方法
                        refreshAllFragments()
                    }
                    true
                }
                popup.show()
            }
        }
    }
    
    /**
     * Only fragments of the four page types are refreshed; others, and any that are not added or
     * are detached, are skipped.
     */
    fun refreshAllFragments() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment.isAdded && !fragment.isDetached) {
                // 刷新所有 Fragment
                when (fragment) {
                    is HomeFragment -> fragment.refreshData()
                    is StatsFragment -> fragment.refreshData()
                    is GoalFragment -> fragment.refreshData()
                    is SettingsFragment -> fragment.refreshData()
                }
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The manager comes from the application object and can outlive this activity, so the
        // listener is cleared to stop callbacks into a destroyed activity.
        supabaseManager.setUpdateListener(null)
    }
}
