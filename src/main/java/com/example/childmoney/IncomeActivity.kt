/*
 * Screen for adding an income record for the user id stored in shared preferences, or for editing
 * one when a transaction_id extra is passed. onCreate loads the user and, in edit mode, fills the
 * form from the stored record. refreshTags builds a grid of income tags from the database plus a
 * trailing button that opens tag management. selectedTag and tagViews are shared by refreshTags,
 * addTagToGrid and selectTag, and saving validates the form, then updates or adds the record and
 * closes.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Locale

class IncomeActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    /**
     * When no user is stored, onCreate finishes before setting up any view, so the later code
     * treats this as set.
     */
    private var currentUserId: String? = null
    private var editingTransactionId: String? = null

    /**
     * May be set from the edited record before the grid exists; refreshTags keeps it when that
     * name is still in the list.
     */
    private var selectedTag: String? = null
    // 保存当前显示的标签View，用于刷新选中状态
    private val tagViews = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_income)

        dbHelper = DatabaseHelper(this)

        val prefs = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getString("current_user_id", null)

        if (currentUserId == null) {
            Toast.makeText(this, "用户数据错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        editingTransactionId = intent.getStringExtra("transaction_id")

        // 1. 初始化视图
        val etAmount = findViewById<EditText>(R.id.etAmount)
        val etNote = findViewById<EditText>(R.id.etNote)
        val btnSave = findViewById<Button>(R.id.btnSave)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)

        // 适配 Toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow)

        // 2. 编辑模式回显
        editingTransactionId?.let { transId ->
            val trans = dbHelper.getTransaction(transId)
            trans?.let {
                tvTitle.text = "修改存钱"
                etAmount.setText(String.format(Locale.CHINA, "%.2f", it.amount))
                etNote.setText(it.note)
                selectedTag = it.tag // 记录初始标签
                btnSave.text = "更新记录"
            }
        }

        // 3. 渲染标签列表
        refreshTags()

        // 4. 保存逻辑
        btnSave.setOnClickListener {
            val amountVal = etAmount.text.toString().toDoubleOrNull()
            if (amountVal == null || amountVal <= 0) {
                Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (selectedTag == null) {
                Toast.makeText(this, "请选择标签", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val note = etNote.text.toString()

            // The let block ends with finish(), which returns Unit, not null, so the run block
            // runs only when no transaction id was given.
            editingTransactionId?.let { id ->
                dbHelper.updateTransaction(id, amountVal, note, selectedTag!!)
                Toast.makeText(this, "更新成功！", Toast.LENGTH_SHORT).show()
                finish()
            } ?: run {
                dbHelper.addTransaction(currentUserId!!, DatabaseHelper.TYPE_INCOME, amountVal, selectedTag!!, note)
                Toast.makeText(this, "存入成功！", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // --- 核心：动态刷新标签网格 ---
    private fun refreshTags() {
        val glTags = findViewById<GridLayout>(R.id.glTags)
        // The grid is rebuilt on every onResume, including the one right after onCreate, so the
        // old views and tagViews are cleared first to avoid duplicates.
        glTags.removeAllViews() // 清空现有标签
        tagViews.clear()

        // 1. 从数据库获取收益标签 (type=0)
        val tags = dbHelper.getTags(0)

        // 2. 循环生成标签View
        tags.forEachIndexed { index, tagObj ->
            addTagToGrid(tagObj.name, tagObj.icon, false)

            // 默认选中逻辑：如果当前没选中任何东西，且是第一个，或者已选中的标签还在列表中
            if (selectedTag == tagObj.name || (selectedTag == null && index == 0)) {
                selectedTag = tagObj.name
                // addTagToGrid has just appended this tag's view, so tagViews.last() is that view.
                // Example: with nothing chosen and tags A and B, A is selected, and B is skipped
                // because selectedTag is then A.
                selectTag(tagObj.name, tagViews.last())
            }
        }

        // 3. 添加"更多"按钮 (固定在最后)
        addTagToGrid("更多", "➕", true)
    }

    private fun addTagToGrid(name: String, emoji: String, isMore: Boolean) {
        val glTags = findViewById<GridLayout>(R.id.glTags)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.item_tag_selection, glTags, false)

        val ivIcon = view.findViewById<ImageView>(R.id.ivTagIcon)
        val tvIcon = view.findViewById<TextView>(R.id.tvTagEmoji)
        val tvName = view.findViewById<TextView>(R.id.tvTagName)

        tvName.text = name

        if (isMore) {
            // The manage button always shows its own drawable with a gray tint and opens tag
            // management for income tags.
            ivIcon.visibility = View.VISIBLE; tvIcon.visibility = View.GONE
            ivIcon.setImageResource(R.drawable.ic_dots)
            ivIcon.setBackgroundResource(R.drawable.bg_circle_gray_light)
            ivIcon.setColorFilter(Color.parseColor("#9E9E9E"))

            view.setOnClickListener {
                // 进入管理页，标记为"收益"
                val intent = Intent(this, ManageTagsActivity::class.java)
                intent.putExtra("START_TYPE", 0) // 0 = 收益
                startActivity(intent)
            }
        } else {
            // 图标适配
            val resId = IconUtils.getDrawableForTagName(name, 0)
            if (resId != null) {
                ivIcon.visibility = View.VISIBLE; tvIcon.visibility = View.GONE
                ivIcon.setImageResource(resId)
            } else {
                ivIcon.visibility = View.GONE; tvIcon.visibility = View.VISIBLE
                tvIcon.text = emoji
            }

            view.setOnClickListener {
                selectTag(name, view)
            }
            tagViews.add(view) // 记录View以便后续改颜色
        }

        val param = GridLayout.LayoutParams()
        // Width 0 with column weight 1 makes every column share the grid width equally instead of
        // sizing to its content.
        param.width = 0
        param.height = GridLayout.LayoutParams.WRAP_CONTENT
        param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)

        view.layoutParams = param
        glTags.addView(view)
    }

    private fun selectTag(tagName: String, view: View) {
        selectedTag = tagName
        // 遍历所有标签，重置样式
        tagViews.forEach { v ->
            val ivIcon = v.findViewById<ImageView>(R.id.ivTagIcon)
            val tvIcon = v.findViewById<TextView>(R.id.tvTagEmoji)

            // 找到当前显示的图标组件
            val activeView = if (ivIcon.visibility == View.VISIBLE) ivIcon else tvIcon

            if (v == view) {
                // 选中：绿色背景
                activeView.setBackgroundResource(R.drawable.bg_circle_green_light)
                if (activeView is ImageView) activeView.setColorFilter(Color.parseColor("#4CAF50"))
            } else {
                // 未选中：灰色背景
                activeView.setBackgroundResource(R.drawable.bg_circle_gray_light)
                if (activeView is ImageView) activeView.setColorFilter(Color.parseColor("#9E9E9E"))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 从管理页返回时，重新刷新标签
        refreshTags()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
