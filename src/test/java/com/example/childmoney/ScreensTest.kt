/*
 * Opens every activity the manifest declares, then each page of MainActivity, with a parent and
 * child saved, and fails if a screen throws, finishes itself or lacks its main view. The screens
 * list must name exactly the manifest's activities, so a newly declared activity fails the test
 * until it gets an entry. A default uncaught-exception handler collects throwables from any thread
 * for the whole run and is put back in the finally block. Prefs are rewritten before each screen
 * is built because some screens read them while they start. Error-level log entries that carry a
 * throwable are checked once, at the very end.
 */
package com.example.childmoney

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.example.childmoney.wxapi.WXEntryActivity
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Every activity of the manifest, and each page of MainActivity, opens with a saved owner and
 * child: no exception (on the main thread, in background work, or caught and logged), not closed,
 * its main view found.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /** An activity, the view that shows it is up, and the extras or prefs it needs to stay open. */
    private class Screen(val type: Class<out Activity>, val mainView: Int, val prepare: Intent.() -> Unit = {})

    /**
     * Compared with the manifest as a set of class names, so an entry listed twice would collapse
     * into one and still pass. Entries using android.R.id.content only prove that the screen stays
     * open, since that container exists in any activity with a window.
     */
    private val screens = listOf(
        Screen(MainActivity::class.java, R.id.viewPager),
        Screen(LoginActivity::class.java, R.id.btnWechatLogin),
        Screen(RoleSelectionActivity::class.java, R.id.btnSelectParent),
        Screen(BindFamilyActivity::class.java, R.id.etInviteCode),
        Screen(CreateChildActivity::class.java, android.R.id.content),
        Screen(WebViewActivity::class.java, R.id.webView) {
            // WebViewActivity reads a TITLE and a URL extra, the same pair the login screen's
            // agreement links send (see SignInTest).
            putExtra("TITLE", "用户协议"); putExtra("URL", "http://203.0.113.10/User_Agreement.html")
        },
        Screen(HistoryActivity::class.java, R.id.rvHistory),
        Screen(IncomeActivity::class.java, R.id.glTags),
        Screen(ExpenseActivity::class.java, R.id.glTags),
        Screen(AddGoalActivity::class.java, R.id.etGoalName),
        Screen(GoalHistoryActivity::class.java, R.id.rvHistoryGoals),
        Screen(UserManagementActivity::class.java, R.id.rvUsers),
        Screen(RegularAllowanceActivity::class.java, R.id.etRegularAmount),
        Screen(RewardTaskActivity::class.java, R.id.rvTasks),
        Screen(AddRewardTaskActivity::class.java, R.id.etTaskName),
        Screen(ActivityRewardHistory::class.java, R.id.rvRewardHistory),
        Screen(ManageInvestmentsActivity::class.java, R.id.rvProducts),
        Screen(AddInvestmentProductActivity::class.java, R.id.etProductName),
        Screen(InvestmentActivity::class.java, R.id.rvMyInvestments),
        Screen(InvestmentHistoryActivity::class.java, R.id.rvHistory),
        Screen(AllProductsActivity::class.java, R.id.rvAllProducts),
        Screen(ManageTagsActivity::class.java, R.id.rvTags),
        Screen(MessageListActivity::class.java, R.id.rvContacts),
        Screen(ChatActivity::class.java, R.id.rvMessages) {
            // ChatActivity gets the peer's openid and display name, and the loop below checks that
            // this name is shown in R.id.tvTitle.
            putExtra("other_openid", "child-openid"); putExtra("other_name", "小明")
        },
        Screen(FeedbackActivity::class.java, R.id.rvMessages),
        // The WeChat callback has no layout of its own and waits for the SDK's intent.
        Screen(WXEntryActivity::class.java, android.R.id.content)
    )

    /**
     * Each test starts from a reset environment with a parent and child saved in one family, so
     * MainActivity stays up instead of sending the user to login (see StartTest).
     */
    @Before
    fun setUp() {
        TestEnv.reset()
        TestEnv.saveParentAndChild(family = "screens-family")
    }

    @After
    fun finish() = TestEnv.finish()

    @Test
    fun everyScreenAndMainPageOpensWithItsMainView() {
        val app = RuntimeEnvironment.getApplication()
        // GET_ACTIVITIES fills in the declared activities, and the !! fails the test if the
        // manifest declares none.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
            .activities!!.map { it.name }.toSet()
        // The check runs both ways: a declared activity with no entry, or an entry that is not
        // declared, fails here before any screen opens.
        assertEquals(declared, screens.map { it.type.name }.toSet())

        // Synchronized because the handler may add to this list from background threads while the
        // main thread reads it.
        val errors = Collections.synchronizedList(mutableListOf<Throwable>())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on any thread are recorded here and not printed, so the assertions below must
        // look at this list.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            val prefs = app.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
            for (screen in screens) {
                // Feedback needs a sign-in token; with a saved owner, Login would skip itself.
                prefs.edit().apply {
                    if (screen.type == FeedbackActivity::class.java) putString("access_token", "token-1")
                    else remove("access_token")
                    if (screen.type == LoginActivity::class.java) remove("owner_user_id")
                    else putString("owner_user_id", "parent-1")
                }.commit()
                // screen.prepare runs with the intent as its receiver and adds that screen's
                // extras.
                val intent = Intent(app, screen.type).apply(screen.prepare)
                // setup() drives the activity through create, start, postCreate, resume and
                // visible, so code run on first display has already executed.
                val activity = Robolectric.buildActivity(screen.type, intent).setup().get()
                // The condition is never true, so the call lasts its whole timeout and gives
                // posted and background work time to fail before the checks run.
                TestEnv.waitFor(300) { false }
                val name = screen.type.simpleName
                // isFinishing means the screen rejected what it was given and closed itself.
                assertFalse("$name closed", activity.isFinishing)
                assertNotNull("$name main view", activity.findViewById<View>(screen.mainView))
                // Errors build up across the loop, so an exception thrown late by one screen's
                // background work is reported under the name of a later screen.
                assertTrue("$name: $errors", errors.isEmpty())
                if (activity is ChatActivity) assertEquals("小明", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
                if (activity is CreateChildActivity) assertEquals("创建孩子界面 (Placeholder)",
                    (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString())
            }

            // The four pages of the main screen through the bottom bar, and the header's child.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The pager is kept so each click can be checked against currentItem.
            val pager = main.findViewById<ViewPager2>(R.id.viewPager)
            // Each Triple holds a bottom-bar button, the fragment class it should show and a view
            // that fragment's layout must contain.
            val pages = listOf(
                Triple(R.id.btnBottomHome, HomeFragment::class.java, R.id.tvBalance),
                Triple(R.id.btnBottomGoal, GoalFragment::class.java, R.id.rvGoals),
                Triple(R.id.btnBottomStats, StatsFragment::class.java, R.id.barChart),
                Triple(R.id.btnBottomSettings, SettingsFragment::class.java, R.id.rlUserAgreement)
            )
            pages.forEachIndexed { index, (button, type, mainView) ->
                main.findViewById<View>(button).performClick()
                val shown = TestEnv.waitFor(3000) {
                    // "f" + item id is the tag ViewPager2's FragmentStateAdapter gives its
                    // fragments, and the item id defaults to the position, so page 2 is found as
                    // "f2".
                    val page = main.supportFragmentManager.findFragmentByTag("f$index")
                    // All three must hold at once: the pager has moved, the fragment at that tag
                    // has the expected type, and its view has been created.
                    pager.currentItem == index && type.isInstance(page) && page?.view?.findViewById<View>(mainView) != null
                }
                assertTrue("page $index (${type.simpleName})", shown)
                assertTrue("page $index: $errors", errors.isEmpty())
            }
            assertTrue(TestEnv.waitFor(3000) {
                // The header text is waited for, not read at once, because it may be filled in
                // after setup() returns.
                main.findViewById<TextView>(R.id.tvUserDisplayName).text.toString() == "小明的零钱罐"
            })
            assertTrue(errors.toString(), errors.isEmpty())
            // Exceptions the screens catch and log count too.
            val logged = ShadowLog.getLogs().filter { it.type >= Log.ERROR && it.throwable != null }
            assertTrue(logged.joinToString { "${it.tag}: ${it.msg} ${it.throwable}" }, logged.isEmpty())
        } finally {
            // Restored even when an assertion fails, so tests that run later do not keep
            // collecting into this list.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
