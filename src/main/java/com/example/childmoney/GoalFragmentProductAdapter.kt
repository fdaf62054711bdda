package com.example.childmoney

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.example.childmoney.GoalFragment.ProductViewHolder

/**
 * 产品适配器
 */
class ProductAdapter(
    private val products: List<InvestmentProduct>,
    private val fragment: GoalFragment,
    private val root: View
) : RecyclerView.Adapter<ProductViewHolder>() {

    /**
     * 执行on Create ViewHolder相关逻辑
     * @param parent parent参数
     * @param viewType viewType参数
     * @return ProductViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself. parent only supplies
        // layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_investment_product_buy, parent, false)
        return ProductViewHolder(view)
    }

    /**
     * Performs on BindViewHolder。
     * @param holder holder parameter
     * @param position position parameter
     */
    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = products[position]
        holder.apply {
            tvName.text = product.name
            val units = arrayOf("天", "周", "月", "年")
            // product.unit must be 0 to 3 (day, week, month, year). Any other value throws
            // ArrayIndexOutOfBoundsException.
            tvInfo.text = fragment.getString(R.string.investment_lock_format, product.duration, units[product.unit])
            tvRate.text = fragment.getString(R.string.investment_rate_format, product.rate)
            // The listener is set again on every bind so that a recycled holder opens the dialog
            // for the current product.
            btnBuy.setOnClickListener {
                fragment.showBuyProductDialog(product, root)
            }
        }
    }

    /**
     * Gets the item count value。
     * @return Int
     */
    override fun getItemCount() = products.size
}
