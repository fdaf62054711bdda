/*
 * Lets a user publish a reward task with a name, a positive reward amount and a deadline chosen
 * from a date picker. selectedDeadline is shared state: the picker callback writes it,
 * updateDeadlineText displays it and the save handler stores it. Saving checks the name, then the
 * amount, then the user id, and calls addTask before closing.
 */
package com.example.childmoney

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AddRewardTaskActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null
    // 默认截止时间为一天后
    private var selectedDeadline: Long = System.currentTimeMillis() + 24 * 60 * 60 * 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_reward_task)

        dbHelper = DatabaseHelper(this)
        val sharedPref = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getString("current_user_id", null)

        val etTaskName = findViewById<EditText>(R.id.etTaskName)
        val etRewardAmount = findViewById<EditText>(R.id.etRewardAmount)
        val tvDeadline = findViewById<TextView>(R.id.tvDeadline)
        val llDatePicker = findViewById<LinearLayout>(R.id.llDatePicker)
        val btnSave = findViewById<Button>(R.id.btnSave)
        val btnCancel = findViewById<Button>(R.id.btnCancel)
        val btnBack = findViewById<ImageView>(R.id.btnBack)

        // 初始化显示日期
        updateDeadlineText(tvDeadline)

        llDatePicker.setOnClickListener {
            val calendar = Calendar.getInstance()
            // Opens the picker on the date of the current deadline rather than today.
            calendar.timeInMillis = selectedDeadline
            val datePickerDialog = DatePickerDialog(this, { _, year, month, day ->
                val selectedCalendar = Calendar.getInstance()
                // A picked date becomes 23:59:59 on that day, so the task stays open through the
                // whole day. DatePickerDialog and Calendar both count months from zero, so month
                // passes through unchanged.
                selectedCalendar.set(year, month, day, 23, 59, 59)
                selectedDeadline = selectedCalendar.timeInMillis
                updateDeadlineText(tvDeadline)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePickerDialog.show()
        }

        btnSave.setOnClickListener {
            val name = etTaskName.text.toString().trim()
            // Non-numeric text yields null, which the amount check below rejects along with zero
            // and negatives.
            val amount = etRewardAmount.text.toString().trim().toDoubleOrNull()
            val userId = currentUserId

            if (name.isEmpty()) {
                Toast.makeText(this, "请输入任务名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (amount == null || amount <= 0) {
                Toast.makeText(this, "请输入有效的奖励金额", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The user check comes after the input checks, so input errors are reported first.
            if (userId == null) {
                Toast.makeText(this, "未找到用户信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The activity finishes without calling setResult.
            dbHelper.addTask(userId, name, amount, selectedDeadline)
            Toast.makeText(this, "任务发布成功", Toast.LENGTH_SHORT).show()
            finish()
        }

        btnCancel.setOnClickListener { finish() }
        btnBack.setOnClickListener { finish() }
    }

    private fun updateDeadlineText(tvDeadline: TextView) {
        // The pattern shows only year, month and day in the default time zone, so the hidden time
        // part (23:59:59 or the default's clock time) is not visible.
        val sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        tvDeadline.text = sdf.format(selectedDeadline)
        tvDeadline.setTextColor(Color.parseColor("#333333"))
    }
}
