/*
 * Lists investment products for the user id stored in the ChildMoneyPrefs preferences and lets the
 * user buy one through a bottom-sheet dialog. onCreate reads the id and loads the list. Each row's
 * buy button opens showConfirmBuyDialog. A confirmed purchase writes an investment and an expense
 * transaction through DatabaseHelper, then calls refreshData to rebuild the list. With no stored
 * user id, the list stays empty, so no row can open the dialog.
 */
package com.example.childmoney

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

class AllProductsActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    /**
     * Null when the preference has no current_user_id; refreshData and showConfirmBuyDialog both
     * return early in that case.
     */
    private var currentUserId: String? = null
    private lateinit var rvAllProducts: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_products)

        dbHelper = DatabaseHelper(this)
        currentUserId = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
            .getString("current_user_id", null)

        rvAllProducts = findViewById(R.id.rvAllProducts)
        rvAllProducts.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        refreshData()
    }

    private fun refreshData() {
        // A new adapter is built on every call over the list fetched here, so after a purchase the
        // whole list is rebound rather than updated row by row.
        val userId = currentUserId ?: return
        val products = dbHelper.getInvestmentProducts(userId)
        rvAllProducts.adapter = object : RecyclerView.Adapter<ProductViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProductViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_investment_product_buy, parent, false))
            override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
                val p = products[position]
                holder.tvName.text = p.name
                holder.tvRate.text = "${String.format("%.1f", p.rate)}%"
                // Unit codes are 0 day, 1 week and 2 month; any other value is shown as years, the
                // same fallback the purchase's day conversion uses.
                val unitStr = when (p.unit) { 0 -> "天" 1 -> "周" 2 -> "月" else -> "年" }
                holder.tvInfo.text = "锁定 ${p.duration}$unitStr"
                holder.btnBuy.setOnClickListener { showConfirmBuyDialog(p) }
            }
            override fun getItemCount() = products.size
        }
    }

    private fun showConfirmBuyDialog(product: InvestmentProduct) {
        val userId = currentUserId ?: return
        // The balance is read once, when the dialog opens, and the confirm handler checks against
        // that value.
        val balance = dbHelper.getBalance(userId)

        val dialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_investment, null)
        dialog.setContentView(view)

        view.findViewById<TextView>(R.id.tvProductName).text = product.name
        view.findViewById<TextView>(R.id.tvProductRate).text = "预期年化收益率: ${String.format("%.1f", product.rate)}%"
        view.findViewById<TextView>(R.id.tvAvailableBalance).text = "当前可用余额: ¥${String.format("%.2f", balance)}"

        val etAmount = view.findViewById<EditText>(R.id.etInvestmentAmount)
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.btnConfirmBuy).setOnClickListener {
            val amountStr = etAmount.text.toString()
            // Empty input does nothing: no toast is shown and the dialog stays open.
            if (amountStr.isNotEmpty()) {
                // Non-numeric text becomes 0.0, which passes the balance check and then fails the
                // amount <= 0 check below.
                val amount = amountStr.toDoubleOrNull() ?: 0.0
                if (amount > balance) {
                    Toast.makeText(this, "余额不足！", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (amount <= 0) {
                    Toast.makeText(this, "请输入有效的金额", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val startTime = System.currentTimeMillis()
                // Months count as 30 days and years as 365. For example, unit 1 with duration 2
                // gives 14 days, so endDate is startTime plus 14 × 86,400,000 = 1,209,600,000 ms.
                val durationDays = when (product.unit) { 0 -> product.duration; 1 -> product.duration * 7; 2 -> product.duration * 30; else -> product.duration * 365 }
                // Converting to Long before multiplying keeps the millisecond product in Long
                // range for long durations.
                val endDate = startTime + durationDays.toLong() * 24 * 3600 * 1000

                // The investment and the expense are two separate DatabaseHelper calls that share
                // startTime as their timestamp.
                dbHelper.addInvestment(userId, product.id, amount, startTime, endDate)
                // 从余额扣除
                dbHelper.addTransaction(userId, DatabaseHelper.TYPE_EXPENSE, amount, "理财申购", "申购理财产品: ${product.name}", startTime)

                dialog.dismiss()
                Toast.makeText(this, "认购成功！", Toast.LENGTH_SHORT).show()
                refreshData()
            }
        }
        dialog.show()
    }

    /**
     * Holds the row views of item_investment_product_buy, looked up once per created holder and
     * reused on every bind.
     */
    class ProductViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tvProductName)
        val tvRate: TextView = v.findViewById(R.id.tvRate)
        val tvInfo: TextView = v.findViewById(R.id.tvProductInfo)
        val btnBuy: Button = v.findViewById(R.id.btnBuy)
    }
}
