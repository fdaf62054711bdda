/*
 * Lets the signed-in user record a new spending transaction, or edit an existing one when an
 * optional "transaction_id" extra is passed. onCreate reads the user id from shared preferences
 * and prefills the fields in edit mode. It then builds the tag grid. The save handler checks the
 * amount, the tag and the balance before asking the database helper to add or update. selectedTag
 * is shared state written by the edit prefill, refreshTags and selectTag. tagViews holds the
 * selectable cells so selectTag can restyle them, and the grid is rebuilt in every onResume.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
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
import java.util.Locale

class ExpenseActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null
    /**
     * Name of the chosen tag; stays null until the edit prefill or refreshTags sets it.
     */
    private var selectedTag: String? = null
    /**
     * Tag cells in grid order, without the trailing "more" cell; refreshTags clears it before each
     * rebuild.
     */
    private val tagViews = mutableListOf<View>()

    /**
     * Non-null means edit mode; the value comes from the launching intent.
     */
    private var editingTransactionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expense)
        dbHelper = DatabaseHelper(this)

        val prefs = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getString("current_user_id", null)
        // Without a user id nothing can be saved, so the screen closes at once.
        if (currentUserId == null) { Toast.makeText(this, "用户数据错误", Toast.LENGTH_SHORT).show(); finish(); return }

        editingTransactionId = intent.getStringExtra("transaction_id")

        val etAmount = findViewById<EditText>(R.id.etAmount)
        val etNote = findViewById<EditText>(R.id.etNote)
        val btnSave = findViewById<Button>(R.id.btnSave)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)

        // 设置 Toolbar
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow)

        // Prefills only when the transaction is found; keeping its tag in selectedTag makes
        // refreshTags highlight that tag instead of the first one.
        if (editingTransactionId != null) {
            val trans = dbHelper.getTransaction(editingTransactionId!!)
            if (trans != null) {
                tvTitle.text = "修改花钱"
                // Always two decimals, e.g. 12.5 shows as 12.50.
                etAmount.setText(String.format(Locale.CHINA, "%.2f", trans.amount))
                etNote.setText(trans.note)
                selectedTag = trans.tag // 预选旧标签

                btnSave.text = "更新记录"
            }
        }

        // Must run after the prefill, or the first tag would be chosen as the default.
        refreshTags()

        btnSave.setOnClickListener {
            val amount = etAmount.text.toString().toDoubleOrNull()
            if (amount == null || amount <= 0) { Toast.makeText(this, "请输入有效金额", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            if (selectedTag == null) { Toast.makeText(this, "请选择标签", Toast.LENGTH_SHORT).show(); return@setOnClickListener }

            // 余额检查 (编辑模式：加上旧金额后的余额)
            var balance = dbHelper.getBalance(currentUserId!!)
            // The old amount is added back before comparing, e.g. balance 20 and old amount 15
            // allow a new amount up to 35.
            if (editingTransactionId != null) {
                val old = dbHelper.getTransaction(editingTransactionId!!)
                if (old != null) balance += old.amount
            }
            if (balance < amount) { Toast.makeText(this, "余额不足，无法支出", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val note = etNote.text.toString()

            if (editingTransactionId != null) {
                dbHelper.updateTransaction(editingTransactionId!!, amount, note, selectedTag!!)
                Toast.makeText(this, "更新成功！", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                dbHelper.addTransaction(currentUserId!!, DatabaseHelper.TYPE_EXPENSE, amount, selectedTag!!, note)
                Toast.makeText(this, "支出成功！", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun refreshTags() {
        val grid = findViewById<GridLayout>(R.id.glTags)
        grid.removeAllViews()
        tagViews.clear()
        // The same type value 1 is passed to IconUtils and to ManageTagsActivity, keeping the
        // lookups and the management screen on one tag set.
        val tags = dbHelper.getTags(1)
        tags.forEachIndexed { index, tag ->
            addTagToGrid(tag.name, tag.icon, false)
            // Matches the current choice, or with no choice picks index 0. If the prefilled name
            // is not in the list, nothing is highlighted and selectedTag keeps that name.
            if (selectedTag == tag.name || (selectedTag == null && index == 0)) {
                selectedTag = tag.name
                // tagViews.last() is the cell addTagToGrid has just appended.
                selectTag(tag.name, tagViews.last())
            }
        }
        // Added last and kept out of tagViews, so it is never highlighted and opens tag management
        // instead.
        addTagToGrid("更多", "➕", true)
    }

    private fun addTagToGrid(name: String, icon: String, isMore: Boolean) {
        val grid = findViewById<GridLayout>(R.id.glTags)
        val view = LayoutInflater.from(this).inflate(R.layout.item_tag_selection, grid, false)
        val ivIcon = view.findViewById<ImageView>(R.id.ivTagIcon)
        val tvEmoji = view.findViewById<TextView>(R.id.tvTagEmoji)
        val tvName = view.findViewById<TextView>(R.id.tvTagName)
        tvName.text = name
        if (isMore) {
            ivIcon.visibility = View.VISIBLE; tvEmoji.visibility = View.GONE
            ivIcon.setImageResource(R.drawable.ic_dots); ivIcon.setBackgroundResource(R.drawable.bg_circle_gray_light); ivIcon.setColorFilter(android.graphics.Color.parseColor("#9E9E9E"))
            view.setOnClickListener { val intent = Intent(this, ManageTagsActivity::class.java); intent.putExtra("START_TYPE", 1); startActivity(intent) }
        } else {
            // A drawable found for the name wins; otherwise the stored emoji text is shown.
            val resId = IconUtils.getDrawableForTagName(name, 1)
            if (resId != null) { ivIcon.visibility = View.VISIBLE; tvEmoji.visibility = View.GONE; ivIcon.setImageResource(resId) }
            else { ivIcon.visibility = View.GONE; tvEmoji.visibility = View.VISIBLE; tvEmoji.text = icon }
            view.setOnClickListener { selectTag(name, view) }
            tagViews.add(view)
        }
        // Width 0 with weight 1 makes the columns share the grid width equally.
        val params = GridLayout.LayoutParams(); params.width = 0; params.height = GridLayout.LayoutParams.WRAP_CONTENT; params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        view.layoutParams = params
        grid.addView(view)
    }

    /**
     * Marks the given cell orange and resets every other cell to gray; icon cells also get a tint,
     * emoji cells only a background.
     */
    private fun selectTag(tagName: String, view: View) {
        selectedTag = tagName
        tagViews.forEach { v ->
            val ivIcon = v.findViewById<ImageView>(R.id.ivTagIcon)
            val tvEmoji = v.findViewById<TextView>(R.id.tvTagEmoji)
            // Styles whichever of the two views is visible in that cell.
            val targetView = if (ivIcon.visibility == View.VISIBLE) ivIcon else tvEmoji
            if (v == view) {
                targetView.setBackgroundResource(R.drawable.bg_circle_orange_light); if (targetView is ImageView) { targetView.setColorFilter(android.graphics.Color.parseColor("#FF7043")) }
            } else {
                targetView.setBackgroundResource(R.drawable.bg_circle_gray_light); if (targetView is ImageView) { targetView.setColorFilter(android.graphics.Color.parseColor("#9E9E9E")) }
            }
        }
    }

    /**
     * Rebuilds tags after returning from tag management; selectedTag is kept, so the choice
     * survives if that tag still exists.
     */
    override fun onResume() { super.onResume(); refreshTags() }

    // 处理顶部返回键点击
    override fun onSupportNavigateUp(): Boolean {
        // Closes without saving.
        finish()
        return true
    }
}
