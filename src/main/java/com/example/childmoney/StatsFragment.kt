/*
 * Draws the current child's money charts: a six-month bar chart of income against expense, and a
 * pie of this month's expenses split by tag. onCreateView inflates the layout and keeps the two
 * chart views. onResume calls refreshData, which reads the child id from prefs, does all queries
 * on the IO dispatcher, and hands the finished data to the charts on the main thread.
 * onDestroyView clears the chart fields, so results that arrive after the view is gone fall on
 * null and are dropped.
 */
package com.example.childmoney

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stats page: income and expense of the last six months as bars, and this month's expenses by tag
 * as a pie, both for the current child.
 */
class StatsFragment : Fragment() {

    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null
    /**
     * Nullable because onDestroyView clears it, and a coroutine that finishes after that must not
     * touch the old view.
     */
    private var barChart: BarChartView? = null
    private var pieChart: PieChartView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_analysis, container, false)
        dbHelper = DatabaseHelper(requireContext())
        barChart = view.findViewById(R.id.barChart)
        pieChart = view.findViewById(R.id.pieChart)
        return view
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        barChart = null
        pieChart = null
    }

    /**
     * Reloads both charts for the child saved as current. Does nothing without a view or a child.
     */
    fun refreshData() {
        // refreshData is public and may be called when there is no view, so it checks first.
        if (!isAdded || view == null) return
        val sharedPref = context?.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE) ?: return
        // Read again on every refresh, so a child switched elsewhere shows on the next resume.
        currentUserId = sharedPref.getString("current_user_id", null)
        val userId = currentUserId ?: return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Six months, oldest first, ending with the current month.
                val barData = (5 downTo 0).map { back ->
                    val calendar = Calendar.getInstance()
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.add(Calendar.MONTH, -back)
                    val year = calendar.get(Calendar.YEAR)
                    // Year and month come from the same calendar, so the year is right across a
                    // year boundary: in February, back = 5 gives September of the previous year.
                    // MONTH counts from zero, which is why the label adds one.
                    val month = calendar.get(Calendar.MONTH)
                    BarChartView.BarData(
                        "${month + 1}月",
                        dbHelper.getMonthlyIncome(userId, year, month).toFloat(),
                        dbHelper.getMonthlyExpense(userId, year, month).toFloat()
                    )
                }

                // The pie range runs from local midnight on the 1st up to, but not including, the
                // 1st of next month. For example, any time in May gives 1 May 00:00 to 1 June
                // 00:00.
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val startOfMonth = calendar.timeInMillis
                calendar.add(Calendar.MONTH, 1)
                val endOfMonth = calendar.timeInMillis

                // Filters this child's transactions in memory. A month with no expenses gives an
                // empty map.
                val pieData = dbHelper.getTransactions(userId)
                    .filter { it.type == DatabaseHelper.TYPE_EXPENSE && it.timestamp >= startOfMonth && it.timestamp < endOfMonth }
                    .groupBy { it.tag }
                    .mapValues { (_, list) -> list.sumOf { it.amount }.toFloat() }

                withContext(Dispatchers.Main) {
                    barChart?.setData(barData)
                    pieChart?.setData(pieData)
                }
            } catch (e: Exception) {
                // A failure is only logged, so the charts keep the data they last showed.
                Log.e("StatsFragment", "Error in refreshData", e)
            }
        }
    }
}
