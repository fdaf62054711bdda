/*
 * Shows the current user's held investments in a RecyclerView, with a text view as the empty
 * state. onCreate reads the user id from ChildMoneyPrefs and closes the screen if none is stored.
 * refreshData asks DatabaseHelper to process the user's investments before it queries the active
 * list, and the inner adapter formats each item, works out its expected interest and labels it by
 * comparing now with its end time.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InvestmentActivity : AppCompatActivity() {

    private lateinit var rvMyInvestments: RecyclerView
    private lateinit var tvNoInvestments: TextView
    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_investment)

        dbHelper = DatabaseHelper(this)
        val sp = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = sp.getString("current_user_id", null)

        // With no stored user id there is nothing to load, so the screen shows an error toast and
        // finishes. The return keeps view setup and refreshData from running on a finishing
        // activity.
        if (currentUserId == null) {
            Toast.makeText(this, "用户数据错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        rvMyInvestments = findViewById(R.id.rvMyInvestments)
        tvNoInvestments = findViewById(R.id.tvNoInvestments)

        rvMyInvestments.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // 点击跳转到历史页
        findViewById<View>(R.id.btnHistory).setOnClickListener {
            val intent = Intent(this, InvestmentHistoryActivity::class.java)
            startActivity(intent)
        }

        // This is called only from onCreate, so the list reflects the data as it was when the
        // screen was created.
        refreshData()
    }

    private fun refreshData() {
        val uid = currentUserId ?: return
        // 1. 先处理数据：检查是否有过期的理财，自动结算
        dbHelper.processInvestments(uid)

        // 2. 获取最新列表
        // ★★★ 注意：这里调用的是 getActiveInvestments ★★★
        val activeList = dbHelper.getActiveInvestments(uid)

        // Exactly one of the empty text and the list is visible; when the list is empty, no
        // adapter is set.
        if (activeList.isEmpty()) {
            tvNoInvestments.visibility = View.VISIBLE
            rvMyInvestments.visibility = View.GONE
        } else {
            tvNoInvestments.visibility = View.GONE
            rvMyInvestments.visibility = View.VISIBLE
            // 使用 MyInvestmentAdapter
            rvMyInvestments.adapter = MyInvestmentAdapter(activeList)
        }
    }

    // --- 持有中理财列表的适配器 (MyInvestmentAdapter) ---
    inner class MyInvestmentAdapter(private val list: List<Investment>) :
        RecyclerView.Adapter<MyInvestmentAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvInvName)
            val tvAmount: TextView = view.findViewById(R.id.tvInvAmount)
            val tvEndTime: TextView = view.findViewById(R.id.tvInvEndTime)
            val tvStatus: TextView = view.findViewById(R.id.tvInvStatus)
            val tvProfit: TextView = view.findViewById(R.id.tvInvProfit)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_investment, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.tvName.text = item.productName
            holder.tvAmount.text = "¥" + String.format("%.2f", item.amount)

            // 格式化到期日
            val sdf = SimpleDateFormat("M月d日", Locale.CHINA)
            // endTime is in epoch milliseconds, and the pattern shows only the month and day, with
            // no year.
            val endDateStr = sdf.format(Date(item.endTime))
            holder.tvEndTime.text = "到期时间: $endDateStr"

            // 计算预期利息
            val durationMillis = item.endTime - item.startTime
            // Turns the millisecond span into fractional days; for example, 2,592,000,000 ms gives
            // 30.0.
            val days = durationMillis / (1000.0 * 60 * 60 * 24)
            // Simple interest on a 365-day year with the rate as a percentage: amount 1000, rate
            // 3.65 and 30 days give 1000 × 0.0365 × 30 / 365 = 3.00. A zero span gives zero, and a
            // negative span gives a negative profit.
            val profit = item.amount * (item.rate / 100.0) * (days / 365.0)
            holder.tvProfit.text = "+ ¥" + String.format("%.2f", profit)

            // 状态显示
            if (System.currentTimeMillis() >= item.endTime) {
                holder.tvStatus.text = "待结算"
                holder.tvStatus.setTextColor(Color.parseColor("#FF9800"))
            } else {
                holder.tvStatus.text = "进行中"
                holder.tvStatus.setTextColor(Color.parseColor("#9E9E9E"))
            }
        }

        override fun getItemCount(): Int = list.size
    }
}
