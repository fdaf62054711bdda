/*
 * Binds the user's investments into rows that show name, amount, end date, expected profit and a
 * status that depends on the current time. Rows are inflated from item_my_investment, and every
 * label string comes from the fragment's resources.
 */
package com.example.childmoney

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.example.childmoney.GoalFragment.MyInvViewHolder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 我的投资适配器
 */
class MyInvestmentAdapter(
    private val investments: List<Investment>,
    private val fragment: GoalFragment
) : RecyclerView.Adapter<MyInvViewHolder>() {

    /**
     * 执行on Create ViewHolder相关逻辑
     * @param parent parent参数
     * @param viewType viewType参数
     * @return MyInvViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyInvViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_my_investment, parent, false)
        return MyInvViewHolder(view)
    }

    /**
     * Performs on BindViewHolder。
     * @param holder holder parameter
     * @param position position parameter
     */
    override fun onBindViewHolder(holder: MyInvViewHolder, position: Int) {
        val inv = investments[position]
        holder.apply {
            tvName.text = inv.productName
            tvAmount.text = String.format(Locale.CHINA, "¥%.2f", inv.amount)
            val sdf = SimpleDateFormat("M月d日", Locale.CHINA)
            // endTime is in epoch milliseconds and is shown as month and day only, so the year is
            // not displayed.
            tvEndTime.text = fragment.getString(R.string.investment_end_time_format, sdf.format(Date(inv.endTime)))

            // 预期收益计算
            val days = (inv.endTime - inv.startTime) / (24 * 60 * 60 * 1000.0)
            // Simple interest prorated by fractional days: 1000 at rate 5 held 30 days gives 1000
            // × 0.05 × 30/365 ≈ 4.11.
            val profit = inv.amount * (inv.rate / 100.0) * (days / 365.0)
            tvProfit.text = fragment.getString(R.string.investment_profit_format, profit)

            // Status is decided at bind time, so a row changes from active to pending only when it
            // is rebound after endTime passes.
            if (System.currentTimeMillis() >= inv.endTime) {
                tvStatus.text = fragment.getString(R.string.investment_status_pending)
                // Resource 0 clears any background, so only the text color marks the status.
                tvStatus.setBackgroundResource(0)
                tvStatus.setTextColor(Color.parseColor("#FF9800"))
            } else {
                tvStatus.text = fragment.getString(R.string.investment_status_active)
                tvStatus.setBackgroundResource(0)
                tvStatus.setTextColor(Color.parseColor("#9E9E9E"))
            }
        }
    }

    /**
     * Gets the item count value。
     * @return Int
     */
    override fun getItemCount() = investments.size
}
