/*
 * Formats a balance with the investment balance string and shows it in the given label.
 */
package com.example.childmoney

import android.widget.TextView

internal fun GoalFragment.showBuyProductBalance(tvBalance: TextView, balance: Double) {
    tvBalance.text = getString(R.string.investment_balance_format, balance)
}
