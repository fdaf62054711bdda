/*
 * Attaches adapters to the fragment's two investment lists: available products, which also receive
 * the root view, and the user's own investments.
 */
package com.example.childmoney

import android.view.View

internal fun GoalFragment.setupManagementListViews(
    products: List<InvestmentProduct>,
    root: View,
    myInvestments: List<Investment>
) {
    rvAvailableProducts.adapter = ProductAdapter(products, this, root)
    rvMyInvestments.adapter = MyInvestmentAdapter(myInvestments, this)
}
