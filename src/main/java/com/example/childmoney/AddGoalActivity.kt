/*
 * Lets the user create a new savings goal or edit an existing one. onCreate reads the current user
 * id from shared preferences and an optional goal_id extra; that extra switches the screen into
 * edit mode, which retitles the form and fills it from DatabaseHelper.getGoal. The priority cards,
 * quick-amount buttons and character counters only change on-screen state, with the chosen
 * priority kept in selectedPriority. saveGoal validates the form and picks an emoji icon from the
 * name. It then calls updateGoal or addGoal and finishes with RESULT_OK on success.
 */
package com.example.childmoney

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class AddGoalActivity : AppCompatActivity() {
    private lateinit var etGoalName: EditText
    private lateinit var tvNameCount: TextView
    private lateinit var etGoalAmount: EditText
    private lateinit var etGoalDescription: EditText
    private lateinit var tvDescCount: TextView
    private lateinit var tvTitle: TextView
    private lateinit var btnCreateGoal: Button
    /**
     * Priority index 0, 1 or 2, matching the high, medium and low cards; it is saved as the goal's
     * type.
     */
    private var selectedPriority = 0
    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null
    /**
     * Non-null only when the screen was opened with a goal_id extra; every add-versus-edit branch
     * keys off this.
     */
    private var editingGoalId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_goal)
        dbHelper = DatabaseHelper(this)
        val sharedPref = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE)
        currentUserId = sharedPref.getString("current_user_id", null)
        editingGoalId = intent.getStringExtra("goal_id")

        // Leaving before initViews means the lateinit views are never touched on this path.
        if (currentUserId == null) {
            Toast.makeText(this, "用户数据错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // initViews must run before setupListeners and loadGoalData, which read the lateinit views
        // it assigns; it also relies on editingGoalId already being set.
        initViews()
        setupListeners()

        if (editingGoalId != null) {
            loadGoalData(editingGoalId!!)
        } else {
            // A new goal starts with the first card highlighted, so the UI and selectedPriority
            // agree from the start.
            selectPriority(0)
        }
    }

    private fun initViews() {
        etGoalName = findViewById(R.id.etGoalName)
        tvNameCount = findViewById(R.id.tvNameCount)
        etGoalAmount = findViewById(R.id.etGoalAmount)
        etGoalDescription = findViewById(R.id.etGoalDescription)
        tvDescCount = findViewById(R.id.tvDescCount)
        tvTitle = findViewById(R.id.tvTitle)
        btnCreateGoal = findViewById(R.id.btnCreateGoal)

        if (editingGoalId != null) {
            tvTitle.text = getString(R.string.edit_goal_title)
            btnCreateGoal.text = getString(R.string.edit_goal_confirm)
        }
    }

    private fun loadGoalData(goalId: String) {
        val goal = dbHelper.getGoal(goalId)
        if (goal != null) {
            etGoalName.setText(goal.name)
            // Drops a ".00" fraction, so 100.0 shows as "100" but 12.5 stays "12.50". Locale.CHINA
            // keeps '.' as the separator, so the text parses back on any device.
            etGoalAmount.setText(String.format(Locale.CHINA, "%.2f", goal.targetAmount).replace(".00", ""))
            etGoalDescription.setText(goal.description)
            selectPriority(goal.type)
        } else {
            // A missing goal id closes the screen instead of leaving an empty edit form.
            Toast.makeText(this, "心愿不存在", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun setupListeners() {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.llTypeHigh).setOnClickListener { selectPriority(0) }
        findViewById<LinearLayout>(R.id.llTypeMedium).setOnClickListener { selectPriority(1) }
        findViewById<LinearLayout>(R.id.llTypeLow).setOnClickListener { selectPriority(2) }
        findViewById<TextView>(R.id.tvQuick100).setOnClickListener { etGoalAmount.setText("100") }
        findViewById<TextView>(R.id.tvQuick200).setOnClickListener { etGoalAmount.setText("200") }
        findViewById<TextView>(R.id.tvQuick500).setOnClickListener { etGoalAmount.setText("500") }
        findViewById<TextView>(R.id.tvQuick1000).setOnClickListener { etGoalAmount.setText("1000") }
        etGoalName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The counter updates on every keystroke and shows the current length against 20;
                // the watcher itself does not cut the text.
                tvNameCount.text = getString(R.string.goal_character_count_format, s?.length ?: 0, 20)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        etGoalDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvDescCount.text = getString(R.string.goal_character_count_format, s?.length ?: 0, 100)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        btnCreateGoal.setOnClickListener { saveGoal() }
    }

    /**
     * Highlights the card at index and resets the other two. Cards, labels and both colour lists
     * are matched by position, so their orders must agree. An index outside 0 to 2 still sets
     * selectedPriority but highlights no card.
     */
    private fun selectPriority(index: Int) {
        selectedPriority = index
        val cards = listOf(
            findViewById<LinearLayout>(R.id.llTypeHigh),
            findViewById<LinearLayout>(R.id.llTypeMedium),
            findViewById<LinearLayout>(R.id.llTypeLow)
        )
        val labels = listOf(
            findViewById<TextView>(R.id.tvLabelHigh),
            findViewById<TextView>(R.id.tvLabelMedium),
            findViewById<TextView>(R.id.tvLabelLow)
        )
        val highlightBgs = listOf("#FFEBEE", "#FFF3E0", "#F5F5F5")
        val highlightTexts = listOf("#F44336", "#FF9800", "#9E9E9E")

        cards.forEachIndexed { i, card ->
            val label = labels[i]
            if (i == index) {
                // The rounded white background is tinted with the per-priority colour, so index 1
                // gets the #FFF3E0 tint and #FF9800 label text.
                card.setBackgroundResource(R.drawable.bg_card_white_rounded)
                card.backgroundTintList = ColorStateList.valueOf(Color.parseColor(highlightBgs[i]))
                card.elevation = 4f
                label.setTextColor(Color.parseColor(highlightTexts[i]))
                label.setTypeface(null, Typeface.BOLD)
            } else {
                // Unselected cards have no background drawable at all, so only the highlighted
                // card shows a tinted shape.
                card.background = null
                card.elevation = 0f
                label.setTextColor(Color.parseColor("#757575"))
                label.setTypeface(null, Typeface.NORMAL)
            }
        }
    }

    private fun saveGoal() {
        // onCreate already finishes when this is null; the return gives a non-null userId for
        // addGoal.
        val userId = currentUserId ?: return

        val name = etGoalName.text.toString().trim()
        val amountStr = etGoalAmount.text.toString().trim()
        val description = etGoalDescription.text.toString().trim()

        if (name.isEmpty()) {
            Toast.makeText(this, "请输入心愿名称", Toast.LENGTH_SHORT).show()
            return
        }
        if (amountStr.isEmpty()) {
            Toast.makeText(this, "请输入心愿金额", Toast.LENGTH_SHORT).show()
            return
        }

        // Text that does not parse as a number, such as "12a" or ".", becomes 0.0 and is rejected
        // by the same greater-than-zero check.
        val amount = amountStr.toDoubleOrNull() ?: 0.0
        if (amount <= 0) {
            Toast.makeText(this, "心愿金额需大于0", Toast.LENGTH_SHORT).show()
            return
        }

        // 数量检查（仅新增时检查）
        if (editingGoalId == null) {
            // Only new goals count against the limit of 10 active goals, so editing still works
            // when the user already has 10.
            val activeCount = dbHelper.getActiveGoalsCount(userId)
            if (activeCount >= 10) {
                Toast.makeText(this, "最多只能同时开启10个心愿哦，先完成一些吧！", Toast.LENGTH_LONG).show()
                return
            }
        }

        // Branches are tried in order, so a name containing 耳机 gets 🎧 even though it also contains
        // 机, which would otherwise match the game branch; a name matching none gets 💝.
        val icon = when {
            name.contains("耳机") -> "🎧"
            name.contains("游戏") || name.contains("机") -> "🎮"
            name.contains("车") -> "🚲"
            name.contains("书") -> "📚"
            name.contains("吃") || name.contains("糖") -> "🍭"
            else -> "💝"
        }

        // The icon is recomputed on edit too, so renaming a goal can change its icon.
        if (editingGoalId != null) {
            // 修改模式
            dbHelper.updateGoal(
                editingGoalId!!,
                name,
                amount,
                selectedPriority,
                description,
                icon
            )
            Toast.makeText(this, "心愿已修改", Toast.LENGTH_SHORT).show()
            // RESULT_OK reports to a caller that started this screen for a result that a goal
            // changed.
            setResult(RESULT_OK)
            finish()
        } else {
            // 新增模式
            val result = dbHelper.addGoal(
                userId,
                name,
                amount,
                selectedPriority,
                description,
                icon
            )

            // An addGoal result of -1 is treated as a failed insert; the screen then stays open
            // with the form intact so the user can retry.
            if (result != -1L) {
                Toast.makeText(this, "心愿计划已开启！加油实现它吧", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this, "保存失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
