/*
 * Shows the current user's finished reward tasks as a scrolling list. onCreate reads the user id
 * from shared preferences and asks DatabaseHelper for that user's history tasks. It then either
 * hands them to RewardHistoryAdapter or shows the empty-state text instead. The adapter binds each
 * RewardTask's name, reward and completion time into one row layout.
 */
package com.example.childmoney

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ActivityRewardHistory : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_history)

        dbHelper = DatabaseHelper(this)
        val sharedPref = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getString("current_user_id", null)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            finish()
        }

        val rvHistory = findViewById<RecyclerView>(R.id.rvRewardHistory)
        rvHistory.layoutManager = LinearLayoutManager(this)

        // Without a stored user id no query runs and the list is empty, so the screen falls
        // through to the empty-state branch.
        val tasks = currentUserId?.let { dbHelper.getHistoryTasks(it) } ?: emptyList()
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)

        // Exactly one of the empty text and the list is visible, and the adapter is only attached
        // when there are rows to show.
        if (tasks.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rvHistory.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvHistory.visibility = View.VISIBLE
            rvHistory.adapter = RewardHistoryAdapter(tasks)
        }
    }

    inner class RewardHistoryAdapter(private val tasks: List<RewardTask>) :
        RecyclerView.Adapter<RewardHistoryAdapter.ViewHolder>() {

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTaskTitle)
            val tvReward: TextView = v.findViewById(R.id.tvTaskReward)
            val tvTime: TextView = v.findViewById(R.id.tvTaskTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reward_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val task = tasks[position]
            holder.tvTitle.text = task.name
            // The reward is printed with two decimals, so a reward of 3.5 appears as "+ ¥3.50".
            holder.tvReward.text = "+ ¥${String.format("%.2f", task.reward)}"
            
            // The timestamp comes from task.completedAt, read by Date as epoch milliseconds and
            // printed in China locale.
            val sdf = SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA)
            holder.tvTime.text = "完成时间: ${sdf.format(Date(task.completedAt))}"
        }

        /**
         * The row count follows the list passed in at construction; the list is not reloaded while
         * the screen is open.
         */
        override fun getItemCount(): Int = tasks.size
    }
}
