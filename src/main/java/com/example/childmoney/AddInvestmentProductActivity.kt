/*
 * Lets a user create a new investment product or edit an existing one, depending on whether a
 * PRODUCT_ID extra was passed in. onCreate reads the current user id from shared preferences,
 * binds the views, and when editing pre-fills them from the database and relabels the title and
 * save button. saveProduct enforces the five-product limit for new items, validates the name,
 * duration and rate, then inserts or updates through DatabaseHelper. On success it returns
 * RESULT_OK to the caller and closes.
 */
package com.example.childmoney

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class AddInvestmentProductActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null
    /**
     * Null means create mode; a non-null id switches the title, the button text and the branch
     * taken in saveProduct.
     */
    private var editingProductId: String? = null

    private lateinit var etProductName: EditText
    private lateinit var etDuration: EditText
    private lateinit var spUnit: Spinner
    private lateinit var etRate: EditText
    private lateinit var tvTitle: TextView
    private lateinit var btnSave: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_investment_product)

        dbHelper = DatabaseHelper(this)
        val sharedPref = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getString("current_user_id", null)
        
        editingProductId = intent.getStringExtra("PRODUCT_ID")

        // Must run before loadProductData, because that method writes into these lateinit views
        // and needs the spinner adapter already set for setSelection to work.
        initViews()
        
        editingProductId?.let { id ->
            loadProductData(id)
            tvTitle.text = "修改理财产品"
            btnSave.text = "保存修改"
        }

        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }

        btnSave.setOnClickListener {
            saveProduct()
        }
    }

    private fun initViews() {
        etProductName = findViewById(R.id.etProductName)
        etDuration = findViewById(R.id.etDuration)
        spUnit = findViewById(R.id.spUnit)
        etRate = findViewById(R.id.etRate)
        tvTitle = findViewById(R.id.tvTitle)
        btnSave = findViewById(R.id.btnSave)

        // 设置周期单位的 Spinner
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.duration_units,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spUnit.adapter = adapter
    }

    private fun loadProductData(productId: String) {
        val product = dbHelper.getInvestmentProduct(productId)
        product?.let {
            etProductName.setText(it.name)
            etDuration.setText(it.duration.toString())
            // The unit is stored as the spinner position, so the stored number follows the order
            // of entries in the duration_units array.
            spUnit.setSelection(it.unit)
            etRate.setText(it.rate.toString())
        }
    }

    private fun saveProduct() {
        // With no logged-in user id, saving silently does nothing and shows no message.
        val userId = currentUserId ?: return
        val editId = editingProductId

        // 新增时最多只能创建5个理财产品
        if (editId == null) {
            val currentCount = dbHelper.getInvestmentProducts(userId).size
            if (currentCount >= 5) {
                Toast.makeText(this, "最多只能创建5个理财产品哦", Toast.LENGTH_SHORT).show()
                return
            }
        }

        val name = etProductName.text.toString().trim()
        val durationText = etDuration.text.toString().trim()
        val rateText = etRate.text.toString().trim()
        val unit = spUnit.selectedItemPosition

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入产品名称", Toast.LENGTH_SHORT).show()
            return
        }

        // Duration must parse as a whole number above zero, so "0", "-3" and "1.5" are all
        // rejected.
        val duration = durationText.toIntOrNull()
        if (duration == null || duration <= 0) {
            Toast.makeText(this, "请输入有效的锁定周期", Toast.LENGTH_SHORT).show()
            return
        }

        // A rate of zero is accepted but a negative one is not; "3.5" becomes 3.5.
        val rate = rateText.toDoubleOrNull()
        if (rate == null || rate < 0) {
            Toast.makeText(this, "请输入有效的利率", Toast.LENGTH_SHORT).show()
            return
        }

        if (editId == null) {
            // 新增产品
            val result = dbHelper.addInvestmentProduct(userId, name, duration, unit, rate)
            // A result of -1 is treated as a failed insert, and the screen stays open so the user
            // can retry.
            if (result != -1L) {
                Toast.makeText(this, "理财产品发布成功！", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this, "发布失败，请重试", Toast.LENGTH_SHORT).show()
            }
        } else {
            // 修改产品
            dbHelper.updateInvestmentProduct(editId, name, duration, unit, rate)
            Toast.makeText(this, "修改成功！", Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
        }
    }
}
