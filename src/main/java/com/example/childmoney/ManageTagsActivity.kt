/*
 * Shows the tags stored through DatabaseHelper for one type at a time, income or expense, and lets
 * the user switch type, delete a tag or add one from a bottom sheet. onCreate binds the views and
 * builds the list adapter, then selectTab stores currentType and calls loadTags, which queries
 * that type and refreshes the list and its count label. The add dialog keeps its chosen icon and
 * colour in local variables that the grid and colour-row click handlers change. Each change calls
 * updatePreview to redraw a sample tag. Saving writes the tag and reloads the list.
 */
package com.example.childmoney

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

class ManageTagsActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    /**
     * Shared state read by loadTags, the dialog title, the dialog's default colour and
     * updatePreview; selectTab treats any value other than 0 as expense.
     */
    private var currentType = 0 // 0: 收入, 1: 支出

    private lateinit var llTabIncome: LinearLayout
    private lateinit var llTabExpense: LinearLayout
    private lateinit var tabIncome: TextView
    private lateinit var tabExpense: TextView
    private lateinit var ivTabIncomeIcon: ImageView
    private lateinit var ivTabExpenseIcon: ImageView
    private lateinit var rvTags: RecyclerView
    private lateinit var btnAddNewTag: View
    private lateinit var tvListCount: TextView
    private lateinit var adapter: TagAdapter

    /**
     * Order here is the order of the 6-column icon grid; the first entry equals the dialog's
     * default selectedIcon, so it starts highlighted.
     */
    private val iconOptions = listOf("💰", "🧧", "💵", "👛", "📈", "✨", "🏆", "🎁", "🌟", "🥇", "🎊", "💡", "🎮", "🧸", "🤖", "🚀", "⚽", "🎨", "🍭", "🍦", "🍔", "🎡", "📚", "🎒")
    /**
     * Pairs of label and hex string. The hex is matched against selectedColor by plain string
     * equality, so the dialog defaults "#6ED470" and "#ff6b6b" must appear here exactly as written
     * to show as selected.
     */
    private val colorOptions = listOf(
        "绿色" to "#6ED470",
        "浅绿" to "#51cf66",
        "青绿" to "#94d82d",
        "黄色" to "#ffd43b",
        "橙色" to "#ffa94d",
        "红色" to "#ff6b6b",
        "粉红" to "#ff8787",
        "灰色" to "#868e96"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_tags)

        dbHelper = DatabaseHelper(this)
        
        // Order matters: the views must be bound before listeners use them, and the adapter must
        // exist before selectTab, because loadTags calls adapter.updateData on a lateinit property
        // that would otherwise throw.
        initViews()
        setupListeners()
        setupRecyclerView()
        
        // Without the extra the default is 1, so the screen opens on expense tags.
        selectTab(intent.getIntExtra("START_TYPE", 1))
    }

    private fun initViews() {
        llTabIncome = findViewById(R.id.llTabIncome)
        llTabExpense = findViewById(R.id.llTabExpense)
        tabIncome = findViewById(R.id.tabIncome)
        tabExpense = findViewById(R.id.tabExpense)
        ivTabIncomeIcon = findViewById(R.id.ivTabIncomeIcon)
        ivTabExpenseIcon = findViewById(R.id.ivTabExpenseIcon)
        btnAddNewTag = findViewById(R.id.btnAddNewTag)
        tvListCount = findViewById(R.id.tvListCount)
        rvTags = findViewById(R.id.rvTags)
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }

        llTabIncome.setOnClickListener { selectTab(0) }
        llTabExpense.setOnClickListener { selectTab(1) }

        btnAddNewTag.setOnClickListener { showAddTagDialog() }
    }

    private fun setupRecyclerView() {
        // The adapter hands back the tapped tag; the row is removed by id, then the current type
        // is queried again so the list and the count label stay in step.
        adapter = TagAdapter(emptyList()) { tag ->
            dbHelper.deleteTag(tag.id)
            loadTags()
        }
        rvTags.adapter = adapter
    }

    private fun selectTab(type: Int) {
        currentType = type
        val grayColor = Color.parseColor("#9E9E9E")
        
        // Only 0 styles the income tab; every other value falls to the expense branch.
        if (type == 0) {
            // Income Selected
            llTabIncome.setBackgroundResource(R.drawable.bg_tab_income_selected)
            tabIncome.setTextColor(Color.WHITE)
            ivTabIncomeIcon.imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
            
            llTabExpense.background = null
            tabExpense.setTextColor(grayColor)
            ivTabExpenseIcon.imageTintList = android.content.res.ColorStateList.valueOf(grayColor)
        } else {
            // Expense Selected
            llTabExpense.setBackgroundResource(R.drawable.bg_tab_expense_selected)
            tabExpense.setTextColor(Color.WHITE)
            ivTabExpenseIcon.imageTintList = android.content.res.ColorStateList.valueOf(Color.WHITE)
            
            llTabIncome.background = null
            tabIncome.setTextColor(grayColor)
            ivTabIncomeIcon.imageTintList = android.content.res.ColorStateList.valueOf(grayColor)
        }
        
        // Every call reloads from the database, even when the already selected tab is tapped
        // again.
        loadTags()
    }

    private fun loadTags() {
        val tags = dbHelper.getTags(currentType)
        adapter.updateData(tags)
        // The label follows the list size; for example, 3 expense tags give "支出标签 (3个)".
        tvListCount.text = "${if (currentType == 0) "收入" else "支出"}标签 (${tags.size}个)"
    }

    private fun showAddTagDialog() {
        val dialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add_tag, null)
        dialog.setContentView(view)
        dialog.behavior.isDraggable = false // 禁用手势拖动
        // The sheet opens fully expanded, and with dragging off it can't be pulled to another
        // height.
        dialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED

        val tvDialogTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val etName = view.findViewById<EditText>(R.id.etTagName)
        val rvIcons = view.findViewById<RecyclerView>(R.id.rvIcons)
        val rvColors = view.findViewById<RecyclerView>(R.id.rvColors)
        val tvPreviewIcon = view.findViewById<TextView>(R.id.tvPreviewIcon)
        val tvPreviewName = view.findViewById<TextView>(R.id.tvPreviewName)
        val btnSave = view.findViewById<Button>(R.id.btnAdd)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)

        tvDialogTitle.text = "添加${if (currentType == 0) "收入" else "支出"}标签"

        // These locals are captured by the listeners below and change with each pick. Every
        // opening of the dialog starts again from these defaults.
        var selectedIcon = "💰"
        var selectedColor = if (currentType == 0) "#6ED470" else "#ff6b6b"

        // 在 tvPreviewIcon 前添加一个同级的 ImageView，用于显示 Drawable 图标
        val ivPreviewIcon = ImageView(this).apply {
            // The ImageView takes the same layout params object as the emoji TextView, so it fills
            // the same slot. It is inserted at index 0, before the TextView, and only one of the
            // two is shown at a time.
            layoutParams = tvPreviewIcon.layoutParams
            visibility = View.GONE
        }
        (tvPreviewIcon.parent as LinearLayout).addView(ivPreviewIcon, 0)

        etName.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The preview is rebuilt on every keystroke, because the typed name can switch the
            // icon between an emoji and a drawable.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updatePreview(etName, tvPreviewName, tvPreviewIcon, ivPreviewIcon, selectedIcon, selectedColor)
            }
        })

        // 图标列表
        rvIcons.layoutManager = GridLayoutManager(this, 6)
        rvIcons.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_option, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val icon = iconOptions[position]
                val tv = holder.itemView as TextView
                tv.text = icon
                // A background of 0 clears it, so only the row matching selectedIcon keeps the
                // grey circle.
                tv.setBackgroundResource(if (icon == selectedIcon) R.drawable.bg_circle_grey else 0)
                tv.setOnClickListener {
                    selectedIcon = icon
                    updatePreview(etName, tvPreviewName, tvPreviewIcon, ivPreviewIcon, selectedIcon, selectedColor)
                    // All items are rebound so the old highlight is cleared and the new one drawn.
                    notifyDataSetChanged()
                }
            }
            override fun getItemCount() = iconOptions.size
        }

        // 颜色列表 (水平布局)
        rvColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColors.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_color_option, parent, false)
                return object : RecyclerView.ViewHolder(v) {}
            }
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val colorInfo = colorOptions[position]
                val viewDot = holder.itemView.findViewById<View>(R.id.viewColorDot)
                val tvName = holder.itemView.findViewById<TextView>(R.id.tvColorName)

                viewDot.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor(colorInfo.second))
                tvName.text = colorInfo.first

                // 选中项显示背景并抬高
                if (colorInfo.second == selectedColor) {
                    // The selected colour gets the container background and 2f elevation; the else
                    // branch resets both, because rows are recycled.
                    holder.itemView.setBackgroundResource(R.drawable.bg_tabs_container)
                    holder.itemView.elevation = 2f
                } else {
                    holder.itemView.background = null
                    holder.itemView.elevation = 0f
                }

                holder.itemView.setOnClickListener {
                    selectedColor = colorInfo.second
                    updatePreview(etName, tvPreviewName, tvPreviewIcon, ivPreviewIcon, selectedIcon, selectedColor)
                    notifyDataSetChanged()
                }
            }
            override fun getItemCount() = colorOptions.size
        }

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            // The name is trimmed first, so a blank or spaces-only name is refused and the dialog
            // stays open.
            if (name.isNotEmpty()) {
                // The chosen emoji and colour are stored even when the preview is showing a
                // drawable instead.
                dbHelper.addTag(currentType, name, selectedIcon, selectedColor)
                loadTags()
                dialog.dismiss()
            } else {
                Toast.makeText(this, "请输入标签名称", Toast.LENGTH_SHORT).show()
            }
        }

        // Draws the placeholder name and default colour before the sheet first appears.
        updatePreview(etName, tvPreviewName, tvPreviewIcon, ivPreviewIcon, selectedIcon, selectedColor)
        dialog.show()
    }

    /**
     * The dialog's views are passed in because they exist only inside showAddTagDialog; icon and
     * color are read-only snapshots of the current picks.
     */
    private fun updatePreview(etName: EditText, tvName: TextView, tvIcon: TextView, ivIcon: ImageView, icon: String, color: String) {
        val tagName = etName.text.toString().trim()
        tvName.text = if (tagName.isEmpty()) "标签名称" else tagName
        
        // 检查是否有对应的 Drawable 图标
        val drawableResId = IconUtils.getDrawableForTagName(tagName, currentType)
        
        if (drawableResId != null) {
            ivIcon.visibility = View.VISIBLE
            tvIcon.visibility = View.GONE
            ivIcon.setImageResource(drawableResId)
            
            // 根据类型设置背景和着色
            if (currentType == 0) { // 收入
                ivIcon.setBackgroundResource(R.drawable.bg_circle_green_light)
                // Income drawables are tinted green on a light green circle; the else branch uses
                // orange for expense.
                ivIcon.setColorFilter(Color.parseColor("#4CAF50"))
            } else { // 支出
                ivIcon.setBackgroundResource(R.drawable.bg_circle_orange_light)
                ivIcon.setColorFilter(Color.parseColor("#FF7043"))
            }
            // setPadding takes raw pixels, so the inset does not scale with screen density.
            ivIcon.setPadding(24, 24, 24, 24)
        } else {
            ivIcon.visibility = View.GONE
            tvIcon.visibility = View.VISIBLE
            tvIcon.text = icon
            // 使用半透明的所选颜色作为背景
            try {
                val baseColor = Color.parseColor(color)
                // 32 out of 255 is about 12.5% opacity. For "#ff6b6b" this gives argb(32, 255,
                // 107, 107), a faint tint of the chosen colour behind the emoji.
                val alpha = 32 // 约 0.1f
                val translucentColor = Color.argb(alpha, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
                tvIcon.backgroundTintList = android.content.res.ColorStateList.valueOf(translucentColor)
            } catch (e: Exception) {}
        }
    }
}
