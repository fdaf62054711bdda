/*
 * Renders transactions as RecyclerView rows showing the tag name, a relative date, a coloured icon
 * and a signed amount. Each bind compares the entry's timestamp with the current clock. It takes a
 * drawable from IconUtils or falls back to the stored emoji, and colours the row orange for
 * expenses and green otherwise. A long press passes the transaction and its row view to the
 * optional callback. updateData replaces the list and rebinds every row.
 */
package com.example.childmoney

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TransactionAdapter(
    private var transactions: List<Transaction>,
    private val dbHelper: DatabaseHelper? = null,
    private val onLongClick: ((Transaction, View) -> Unit)? = null
) : RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {

    /**
     * These formatters are shared by every bind. The hour pattern is 24-hour, so 2:05 pm shows as
     * 14:05.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFormat = SimpleDateFormat("M月d日", Locale.getDefault())

    class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: android.widget.ImageView = itemView.findViewById(R.id.ivIcon)
        val tvEmoji: TextView = itemView.findViewById(R.id.tvIconEmoji)
        val tvTag: TextView = itemView.findViewById(R.id.tvTag)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
        return TransactionViewHolder(view)
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val tx = transactions[position]

        holder.tvTag.text = tx.tag

        // 日期格式化
        val now = Calendar.getInstance()
        val itemCal = Calendar.getInstance()
        itemCal.timeInMillis = tx.timestamp
        // Days are matched by calendar year and day-of-year in the default time zone, so an entry
        // at 23:59 yesterday never counts as today.
        val isToday = now.get(Calendar.YEAR) == itemCal.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == itemCal.get(Calendar.DAY_OF_YEAR)
        // Yesterday means day-of-year minus one within the same year. On January 1 an entry from
        // December 31 fails this test and falls through to the month-day format.
        val isYesterday = now.get(Calendar.YEAR) == itemCal.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) - 1 == itemCal.get(Calendar.DAY_OF_YEAR)

        // Only today's entries show a time, such as 今天 09:30. Yesterday shows just 昨天, and older
        // entries show month and day.
        holder.tvDate.text = when {
            isToday -> "今天 ${timeFormat.format(itemCal.time)}"
            isYesterday -> "昨天"
            else -> dayFormat.format(itemCal.time)
        }

        // 颜色和图标
        val isExpense = tx.type == DatabaseHelper.TYPE_EXPENSE

        // Try to get drawable icon first
        val iconRes = IconUtils.getDrawableForTagName(tx.tag, tx.type)
        if (iconRes != null) {
            holder.ivIcon.visibility = View.VISIBLE
            holder.tvEmoji.visibility = View.GONE
            holder.ivIcon.setImageResource(iconRes)
            
            // Any type other than TYPE_EXPENSE, including unknown values, is treated as income and
            // drawn green.
            if (isExpense) {
                holder.ivIcon.setBackgroundResource(R.drawable.bg_circle_orange_light)
                holder.ivIcon.setColorFilter(android.graphics.Color.parseColor("#FF7043"))
            } else {
                holder.ivIcon.setBackgroundResource(R.drawable.bg_circle_green_light)
                holder.ivIcon.setColorFilter(android.graphics.Color.parseColor("#66BB6A"))
            }
        } else {
            // Fallback to emoji
            holder.ivIcon.visibility = View.GONE
            holder.tvEmoji.visibility = View.VISIBLE
            // A null stored icon falls back to the money-bag emoji.
            holder.tvEmoji.text = tx.icon ?: "💰"
            
            if (isExpense) {
                holder.tvEmoji.setBackgroundResource(R.drawable.bg_circle_orange_light)
            } else {
                holder.tvEmoji.setBackgroundResource(R.drawable.bg_circle_green_light)
            }
        }

        // 正负显示
        if (isExpense) {
            // The amount is formatted to two decimals and then ".00" is removed, so 12.00 shows as
            // -¥12 while 12.50 stays -¥12.50.
            holder.tvAmount.text = String.format(Locale.CHINA, "-¥%.2f", tx.amount).replace(".00", "")
            holder.tvAmount.setTextColor(android.graphics.Color.parseColor("#FF7043"))
        } else {
            holder.tvAmount.text = String.format(Locale.CHINA, "+¥%.2f", tx.amount).replace(".00", "")
            holder.tvAmount.setTextColor(android.graphics.Color.parseColor("#66BB6A"))
        }

        // 长按回调
        holder.itemView.setOnLongClickListener {
            // Returning true consumes the long press even when no callback was supplied, so no
            // ordinary click fires on release.
            onLongClick?.invoke(tx, holder.itemView)
            true
        }
    }

    override fun getItemCount(): Int = transactions.size

    fun updateData(newTransactions: List<Transaction>) {
        transactions = newTransactions
        notifyDataSetChanged()
    }
}
