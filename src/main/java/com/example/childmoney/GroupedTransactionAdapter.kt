/*
 * Renders transactions grouped by day as a RecyclerView list in which each item is one date header
 * followed by that day's rows. The date-keyed map from the constructor or updateData is sorted
 * into dates, which drives positions and getItemCount. onBindViewHolder inflates one small row per
 * transaction and styles its icon and amount by whether the type equals the expense constant. A
 * long press on a row passes the transaction and its view to onLongClick.
 */
package com.example.childmoney

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class GroupedTransactionAdapter(
    private var groupedTransactions: Map<String, List<Transaction>>,
    private val dbHelper: DatabaseHelper,
    private val onLongClick: (Transaction, View) -> Unit
) : RecyclerView.Adapter<GroupedTransactionAdapter.GroupViewHolder>() {

    /**
     * For keys in yyyy-MM-dd form, a descending string sort is also newest-date-first; this list
     * has to be rebuilt whenever groupedTransactions changes.
     */
    private var dates: List<String> = groupedTransactions.keys.sortedDescending()

    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val headerFormat = SimpleDateFormat("M月d日", Locale.getDefault()) // 例如 11月30日

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDateHeader: TextView = itemView.findViewById(R.id.tvDateHeader)
        val llTransactionsContainer: LinearLayout = itemView.findViewById(R.id.llTransactionsContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        // A position past the end of dates leaves the holder as it was; a date with no map entry
        // binds a header with no rows.
        val date = dates.getOrNull(position) ?: return
        val transactions = groupedTransactions[date] ?: emptyList()

        // 1. 设置日期 Header
        holder.tvDateHeader.text = formatDate(date)

        // 2. 清空内部容器
        holder.llTransactionsContainer.removeAllViews()
        // Holders are reused for other dates, so the container was emptied just above; without
        // that, the rows of the previously bound day would stay above this day's rows.
        val inflater = LayoutInflater.from(holder.itemView.context)

        // 3. 动态填充当天的每一笔账
        for (trans in transactions) {
            val itemView = inflater.inflate(R.layout.item_transaction_small, holder.llTransactionsContainer, false)

            val ivIcon = itemView.findViewById<ImageView>(R.id.ivIcon)
            val tvIcon = itemView.findViewById<TextView>(R.id.tvIcon)
            val tvTag = itemView.findViewById<TextView>(R.id.tvTag)
            val tvTimeAndNote = itemView.findViewById<TextView>(R.id.tvTimeAndNote)
            val tvAmount = itemView.findViewById<TextView>(R.id.tvAmount)

            // --- 填充数据 ---

            val isExpense = (trans.type == DatabaseHelper.TYPE_EXPENSE)

            // 图标处理
            val resId = IconUtils.getDrawableForTagName(trans.tag, trans.type)
            // Only fixed tag names have a drawable; other tags fall back to the emoji stored on
            // the transaction, or a money-bag emoji when that is null.
            if (resId != null) {
                ivIcon.visibility = View.VISIBLE
                tvIcon.visibility = View.GONE
                ivIcon.setImageResource(resId)

                if (isExpense) {
                    ivIcon.setBackgroundResource(R.drawable.bg_circle_orange_light)
                    ivIcon.setColorFilter(Color.parseColor("#FF7043"))
                } else {
                    ivIcon.setBackgroundResource(R.drawable.bg_circle_green_light)
                    ivIcon.setColorFilter(Color.parseColor("#4CAF50"))
                }
            } else {
                ivIcon.visibility = View.GONE
                tvIcon.visibility = View.VISIBLE
                tvIcon.text = (trans.icon ?: "💰")

                if (isExpense) tvIcon.setBackgroundResource(R.drawable.bg_circle_orange_light)
                else tvIcon.setBackgroundResource(R.drawable.bg_circle_green_light)
            }

            tvTag.text = trans.tag

            // 时间 + 备注
            val timeStr = timeFormat.format(Date(trans.timestamp))
            // Example: a time of 09:05 with note "snack" shows "09:05 · snack"; an empty note
            // shows only the time.
            val noteStr = if (trans.note.isNotEmpty()) " · ${trans.note}" else ""
            tvTimeAndNote.text = String.format("%s%s", timeStr, noteStr)

            // 金额
            if (isExpense) {
                // Locale.CHINA fixes number formatting whatever the device locale; an amount of
                // 12.5 shows as "-¥12.50", with the sign taken from the type, not from the stored
                // amount.
                tvAmount.text = String.format(Locale.CHINA, "-¥%.2f", trans.amount)
                tvAmount.setTextColor(Color.parseColor("#ff6b6b"))
            } else {
                tvAmount.text = String.format(Locale.CHINA, "+¥%.2f", trans.amount)
                tvAmount.setTextColor(Color.parseColor("#6ED470"))
            }

            // 长按监听
            itemView.setOnLongClickListener {
                onLongClick(trans, itemView)
                true
            }

            // 添加到容器中
            holder.llTransactionsContainer.addView(itemView)
        }
    }

    override fun getItemCount(): Int = dates.size

    private fun formatDate(dateStr: String): String {
        // Today and yesterday are worked out from the clock on every call, so the labels only
        // change when a group is rebound.
        val todayStr = dayFormat.format(Date())
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val yesterdayStr = dayFormat.format(calendar.time)

        return when (dateStr) {
            todayStr -> "今天"
            yesterdayStr -> "昨天"
            else -> {
                try {
                    val date = dayFormat.parse(dateStr)
                    // Other parseable keys become a month-and-day header; a null parse result or a
                    // parse exception shows the raw key.
                    date?.let { headerFormat.format(it) } ?: dateStr
                } catch (e: Exception) { dateStr }
            }
        }
    }

    fun updateData(newGroupedTransactions: Map<String, List<Transaction>>) {
        groupedTransactions = newGroupedTransactions
        // Both fields are replaced together so positions keep matching map keys, and then the
        // whole list is rebound.
        dates = newGroupedTransactions.keys.sortedDescending()
        notifyDataSetChanged()
    }
}
