/*
 * Lists the current user's investment products and lets the user add, edit or delete them.
 * onCreate reads the user ID from the current_user_id preference once. refreshData then loads that
 * user's products from DatabaseHelper and either shows the empty message or binds a new
 * ProductAdapter. Add and edit both open AddInvestmentProductActivity with the same request code,
 * edit also passing PRODUCT_ID, and the list reloads only when that activity returns RESULT_OK.
 * Deletion asks for confirmation first, then deletes by ID and reloads.
 */
package com.example.childmoney

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ManageInvestmentsActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    /**
     * Stays null when no user is saved, and then refreshData does nothing.
     */
    private var currentUserId: String? = null
    private lateinit var rvProducts: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Used for both add and edit launches, so onActivityResult handles both the same way.
     */
    private val ADD_PRODUCT_REQUEST = 1002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_investments)

        dbHelper = DatabaseHelper(this)
        val sharedPref = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getString("current_user_id", null)

        rvProducts = findViewById(R.id.rvProducts)
        tvEmpty = findViewById(R.id.tvEmpty)
        rvProducts.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btnAddProduct).setOnClickListener {
            startActivityForResult(Intent(this, AddInvestmentProductActivity::class.java), ADD_PRODUCT_REQUEST)
        }

        refreshData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled add or edit leaves the list as it was.
        if (requestCode == ADD_PRODUCT_REQUEST && resultCode == RESULT_OK) {
            refreshData()
        }
    }

    private fun refreshData() {
        // With no user ID this returns before touching any view, so both views keep their layout
        // visibility.
        val uid = currentUserId ?: return
        val products = dbHelper.getInvestmentProducts(uid)
        if (products.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvProducts.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvProducts.visibility = View.VISIBLE
            // Each reload builds a new adapter from the list just queried, so the rows shown match
            // the latest database read.
            rvProducts.adapter = ProductAdapter(products, { product ->
                AlertDialog.Builder(this)
                    .setTitle("确认删除")
                    .setMessage("确定要删除理财产品「${product.name}」吗？")
                    .setPositiveButton("删除") { _, _ ->
                        dbHelper.deleteInvestmentProduct(product.id)
                        // Reloading after the delete rebuilds the list; if that was the last
                        // product, the empty message shows instead.
                        refreshData()
                        Toast.makeText(this, "产品已删除", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }, { product ->
                val intent = Intent(this, AddInvestmentProductActivity::class.java).apply {
                    // Tells the opened screen which product to edit; the add button opens the same
                    // activity without this extra.
                    putExtra("PRODUCT_ID", product.id)
                }
                startActivityForResult(intent, ADD_PRODUCT_REQUEST)
            })
        }
    }

    inner class ProductAdapter(
        private val products: List<InvestmentProduct>,
        private val onDelete: (InvestmentProduct) -> Unit,
        private val onEdit: (InvestmentProduct) -> Unit
    ) : RecyclerView.Adapter<ProductAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_investment_product, parent, false)
            return ViewHolder(view)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = products[position]
            holder.tvName.text = item.name
            // unit indexes this array, so it must be 0 to 3. For example, duration 6, unit 2 and
            // rate 3.5 show "期限: 6月 | 年化: 3.5%".
            val units = arrayOf("天", "周", "月", "年")
            holder.tvInfo.text = "期限: ${item.duration}${units[item.unit]} | 年化: ${item.rate}%"
            // Listeners are set again on every bind because holders are recycled, so each click
            // passes on the item now bound at this position.
            holder.btnDelete.setOnClickListener { onDelete(item) }
            holder.btnEdit.setOnClickListener { onEdit(item) }
        }
        override fun getItemCount() = products.size
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvProductName)
            val tvInfo: TextView = view.findViewById(R.id.tvProductInfo)
            val btnEdit: View = view.findViewById(R.id.btnEdit)
            val btnDelete: View = view.findViewById(R.id.btnDelete)
        }
    }
}
