/*
 * Lists the current user's completed investments from DatabaseHelper.getCompletedInvestments as a
 * read-only history. onCreate reads the user id under the same ChildMoneyPrefs key the active
 * screen uses, binds the views and calls refreshData once. The inner HistoryAdapter fills the row
 * layout shared with the active list and labels every row as settled.
 */
package com.example.childmoney

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InvestmentHistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var dbHelper: DatabaseHelper
    /**
     * A missing id does not close this activity, unlike the active screen. refreshData just
     * returns, and both views keep the visibility set in the layout.
     */
    private var currentUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_investment_history)

        dbHelper = DatabaseHelper(this)
        val sp = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = sp.getString("current_user_id", null)

        rvHistory = findViewById(R.id.rvHistory)
        tvEmpty = findViewById(R.id.tvEmpty)

        // 1. 明确指定 LinearLayoutManager 的 Context
        rvHistory.layoutManager = LinearLayoutManager(this)

        // 2. 返回按钮
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        btnBack.setOnClickListener { finish() }

        refreshData()
    }

    private fun refreshData() {
        val uid = currentUserId ?: return
        // processInvestments is not called first, so the list is exactly what
        // getCompletedInvestments returns at this moment.
        val historyList = dbHelper.getCompletedInvestments(uid)

        // Exactly one of the empty message and the list is shown.
        if (historyList.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvHistory.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvHistory.visibility = View.VISIBLE
            rvHistory.adapter = HistoryAdapter(historyList)
        }
    }

    // --- 历史列表适配器 ---
    inner class HistoryAdapter(private val list: List<Investment>) :
        RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvInvName)
            val tvAmount: TextView = view.findViewById(R.id.tvInvAmount)
            val tvEndTime: TextView = view.findViewById(R.id.tvInvEndTime)
            /**
             * The shared row layout also has a profit view, but this holder never looks it up, so
             * that view keeps whatever content the layout gives it.
             */
            val tvStatus: TextView = view.findViewById(R.id.tvInvStatus)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // 复用 item_my_investment
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_investment, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.tvName.text = item.productName
            holder.tvAmount.text = "¥" + String.format("%.2f", item.amount)

            // Unlike on the active screen, the date includes the year and follows the device's
            // default locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            holder.tvEndTime.text = "到期时间: " + sdf.format(Date(item.endTime))

            // 状态全部显示为"已结算"
            holder.tvStatus.text = "已结算"
            // Every history row gets the same grey label, whatever the item's status field holds.
            holder.tvStatus.setTextColor(Color.parseColor("#9E9E9E")) // 灰色
        }

        override fun getItemCount(): Int = list.size
    }
}
