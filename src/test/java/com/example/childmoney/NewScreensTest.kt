/*
 * Robolectric tests that launch the app's screens, click their controls and follow the Intent each
 * click records into the next activity. Every test starts from `TestEnv.reset()`, seeds its own
 * users or transactions, and ends with `TestEnv.finish()`. Screens that load data in the
 * background are polled with `TestEnv.waitFor` until the expected views or values appear. The main
 * screen's pages are found by their ViewPager2 fragment tag through `page`, and chart contents are
 * read from a private field through `chartData`.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Role selection, stats, history and the web page, each reached through the caller that starts it. */
@RunWith(RobolectricTestRunner::class)
class NewScreensTest {

    /**
     * A getter rather than a stored value, so every access returns the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    @After
    fun finish() = TestEnv.finish()

    @Test
    fun parentChoiceSavesOwnerAndOpensAddChildDialog() {
        val extras = Intent(app, RoleSelectionActivity::class.java)
            .putExtra("uuid", "role-parent").putExtra("nickname", "妈妈").putExtra("openid", "role-family")
        val roles = Robolectric.buildActivity(RoleSelectionActivity::class.java, extras).setup().get()
        roles.findViewById<View>(R.id.btnSelectParent).performClick()
        // The click may start the next screen after a delay, so this polls with
        // `peekNextStartedActivity`, which leaves the Intent queued; the next line's
        // `nextStartedActivity` then takes it off the queue.
        assertTrue(TestEnv.waitFor { shadowOf(roles).peekNextStartedActivity() != null })
        val next = shadowOf(roles).nextStartedActivity
        assertEquals(UserManagementActivity::class.java.name, next.component?.className)
        // Both flags default to false, so the check fails if either extra is absent.
        assertTrue(next.getBooleanExtra("fromSetup", false) && next.getBooleanExtra("showAddDialog", false))
        assertTrue(roles.isFinishing)

        // Choosing the parent role must store the caller's uuid as the owner and the role string
        // in the app's shared preferences.
        val prefs = app.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        assertEquals("role-parent", prefs.getString("owner_user_id", null))
        assertEquals("parent", prefs.getString("user_role", null))
        val owner = TestEnv.io { TestEnv.db().userDao().getUserById("role-parent") }!!
        // The `openid` extra is expected as both the family id and the openid, and the `nickname`
        // extra as the stored name.
        assertEquals(listOf("parent", "role-family", "role-family", "妈妈"),
            listOf(owner.role, owner.family_id, owner.openid, owner.name))

        // Launching with the captured Intent, which carries `showAddDialog`, should show the
        // add-user dialog as soon as setup completes.
        Robolectric.buildActivity(UserManagementActivity::class.java, next).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog != null && dialog.isShowing)
        assertNotNull(dialog.findViewById<View>(R.id.etUserName))
    }

    @Test
    fun statsBarsAndPieEqualTheMonthsSums() {
        val child = TestEnv.saveParentAndChild(family = "stats-family")
        val helper = DatabaseHelper(app)
        // Day 1 is set before stepping back one month, so the timestamp falls inside last month
        // whatever today's date is.
        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        // Current-month totals come to 42.5 income (30 + 12.5) and 14 expense (8 + 4 + 2).
        helper.addTransaction(child, DatabaseHelper.TYPE_INCOME, 30.0, "零花钱", "")
        helper.addTransaction(child, DatabaseHelper.TYPE_INCOME, 12.5, "红包", "")
        helper.addTransaction(child, DatabaseHelper.TYPE_EXPENSE, 8.0, "零食", "")
        helper.addTransaction(child, DatabaseHelper.TYPE_EXPENSE, 4.0, "文具", "")
        helper.addTransaction(child, DatabaseHelper.TYPE_EXPENSE, 2.0, "零食", "")
        // Last month gets 20 income and 5 expense, which must show only in the second-to-last bar.
        helper.addTransaction(child, DatabaseHelper.TYPE_INCOME, 20.0, "零花钱", "", lastMonth.timeInMillis)
        helper.addTransaction(child, DatabaseHelper.TYPE_EXPENSE, 5.0, "零食", "", lastMonth.timeInMillis)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnBottomStats).performClick()
        val now = Calendar.getInstance()
        // Bar i covers the month i − 5 from now, so index 0 is five months back and index 5 is the
        // current month. Each label is the 1-based month number plus the month suffix.
        val expectedBars = List(6) { i ->
            val month = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, i - 5) }
            val sums = when (i) { 5 -> 42.5f to 14f; 4 -> 20f to 5f; else -> 0f to 0f }
            BarChartView.BarData("${month.get(Calendar.MONTH) + 1}月", sums.first, sums.second)
        }
        // The pie holds only this month's expenses grouped by category: 8 + 2 = 10 for one
        // category and 4 for the other. Last month's 5 is left out.
        val expectedPie = mapOf("零食" to 10f, "文具" to 4f)
        var bars: Any? = null
        var pie: Any? = null
        // The result of the wait is not asserted here. Each poll re-reads both charts, so the
        // assertions below report the last values seen if the wait times out.
        TestEnv.waitFor(8000) {
            // Page 2 is the stats page; the poll keeps returning false until its fragment has a
            // view.
            val view = page(main, 2)?.view ?: return@waitFor false
            bars = chartData(view.findViewById<BarChartView>(R.id.barChart))
            pie = chartData(view.findViewById<PieChartView>(R.id.pieChart))
            bars == expectedBars && pie == expectedPie
        }
        // Confirms that the newest bar is labelled with the current month.
        assertEquals("${now.get(Calendar.MONTH) + 1}月", expectedBars.last().name)
        assertEquals(expectedBars, bars)
        assertEquals(expectedPie, pie)
    }

    @Test
    fun historyFromViewAllGroupsTwoDaysApart() {
        val child = TestEnv.saveParentAndChild(family = "history-family")
        val helper = DatabaseHelper(app)
        val twoDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2) }
        helper.addTransaction(child, DatabaseHelper.TYPE_INCOME, 10.0, "零花钱", "今天")
        helper.addTransaction(child, DatabaseHelper.TYPE_EXPENSE, 3.0, "零食", "前天", twoDaysAgo.timeInMillis)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Page 0 is the home page; its view-all button exists only after the fragment's view is
        // created.
        assertTrue(TestEnv.waitFor { page(main, 0)?.view?.findViewById<View>(R.id.btnViewAll) != null })
        page(main, 0)!!.requireView().findViewById<View>(R.id.btnViewAll).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, next.component?.className)

        val history = Robolectric.buildActivity(HistoryActivity::class.java, next).setup().get()
        val rv = history.findViewById<RecyclerView>(R.id.rvHistory)
        // One row per day: today's group first, then the group from two days ago.
        assertTrue(TestEnv.waitFor { rv.childCount == 2 })
        val headers = (0 until 2).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvDateHeader).text.toString() }
        // The older group's header uses the `M月d日` pattern in the default locale.
        assertEquals(listOf("今天", SimpleDateFormat("M月d日", Locale.getDefault()).format(twoDaysAgo.time)), headers)
        val rows = (0 until 2).map { rv.getChildAt(it).findViewById<LinearLayout>(R.id.llTransactionsContainer) }
        assertEquals(listOf(1, 1), rows.map { it.childCount })
        // Expenses are shown with a minus sign and two decimal places.
        assertEquals("-¥3.00", rows[1].getChildAt(0).findViewById<TextView>(R.id.tvAmount).text.toString())

        // A long press opens the record for editing, as the home list does.
        rows[0].getChildAt(0).performLongClick()
        val edit = shadowOf(history).nextStartedActivity
        assertEquals(IncomeActivity::class.java.name, edit.component?.className)
        // The edited record is found by its note, so the Intent must carry the id of today's
        // income.
        assertEquals(helper.getTransactions(child).first { it.note == "今天" }.id, edit.getStringExtra("transaction_id"))
    }

    @Test
    fun settingsAgreementRowOpensWebViewWithTitle() {
        TestEnv.saveParentAndChild(family = "webview-family")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnBottomSettings).performClick()
        // Page 3 is the settings page.
        assertTrue(TestEnv.waitFor { page(main, 3)?.view?.findViewById<View>(R.id.rlUserAgreement) != null })
        page(main, 3)!!.requireView().findViewById<View>(R.id.rlUserAgreement).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component?.className)

        val web = Robolectric.buildActivity(WebViewActivity::class.java, next).setup().get()
        assertEquals("用户协议", web.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The URL passed in the `URL` extra must be the last one loaded into the WebView.
        assertEquals(next.getStringExtra("URL"), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        web.findViewById<View>(R.id.btnBack).performClick()
        // The back button is expected to finish the activity.
        assertTrue(web.isFinishing)
    }

    /** The main screen's page at [position], as ViewPager2's FragmentStateAdapter tags it. */
    private fun page(main: MainActivity, position: Int): Fragment? =
        main.supportFragmentManager.findFragmentByTag("f$position")

    /** What a chart was last given by setData; the views keep it in a private field. */
    private fun chartData(chart: View): Any? =
        chart.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(chart)
}
