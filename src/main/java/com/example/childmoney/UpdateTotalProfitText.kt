/*
 * Shows realized plus unrealized profit to two decimals, for example 3.5 and 1.25 give ¥4.75.
 * Nothing is set if the view is absent.
 */
package com.example.childmoney

import android.view.View
import android.widget.TextView
import java.util.Locale

private fun GoalFragment.updateTotalProfitText(root: View, realizedProfit: Double, unrealizedProfit: Double) {
    root.findViewById<TextView>(R.id.tvTotalProfit)?.text = String.format(Locale.CHINA, "¥%.2f", (realizedProfit + unrealizedProfit))
}
