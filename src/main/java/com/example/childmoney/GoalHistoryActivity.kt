/*
 * Lists the current user's redeemed goals, read once when the screen is created. The user id comes
 * from shared preferences. If no id is stored, or the user has no redeemed goals, the empty-state
 * text is made visible and no adapter is attached. The nested adapter binds each goal's name,
 * amount, type label and completion minute into one row of item_goal_history.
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

class GoalHistoryActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private var currentUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goal_history)

        dbHelper = DatabaseHelper(this)
        val prefs = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        // Null when no user is stored; the query below is then skipped and the list counts as
        // empty.
        currentUserId = prefs.getString("current_user_id", null)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rvHistoryGoals)
        rv.layoutManager = LinearLayoutManager(this)

        // Copied into a local val because a mutable property cannot be smart-cast to non-null for
        // the query call.
        val uid = currentUserId
        val goals = if (uid != null) dbHelper.getRedeemedGoals(uid) else emptyList()

        // With no adapter set, the RecyclerView stays blank and only the empty-state text shows.
        if (goals.isEmpty()) {
            findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
        } else {
            rv.adapter = GoalHistoryAdapter(goals)
        }
    }

    /**
     * Holds a fixed list handed over at creation; no method here replaces it, so rows change only
     * if a new adapter is built.
     */
    class GoalHistoryAdapter(private val goals: List<Goal>) : RecyclerView.Adapter<GoalHistoryAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvGoalName)
            val tvAmount: TextView = view.findViewById(R.id.tvGoalAmount)
            val tvType: TextView = view.findViewById(R.id.tvGoalType)
            val tvTime: TextView = view.findViewById(R.id.tvCompletedTime)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_goal_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val goal = goals[position]
            holder.tvName.text = goal.name
            holder.tvAmount.text = holder.itemView.context.getString(R.string.goal_amount_format, goal.targetAmount)

            // 显示类型
            val typeArray = holder.itemView.context.resources.getStringArray(R.array.goal_types)
            // The type is used as an index into goal_types. Any value outside 0 until size, such
            // as -1, or 5 with a five-entry array, shows 未知 instead of throwing.
            val typeName = if (goal.type in 0 until typeArray.size) typeArray[goal.type] else "未知"
            holder.tvType.text = typeName

            // 格式化时间为精确到分钟
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            // completedAt is read as epoch milliseconds and formatted in the device's default time
            // zone; seconds are dropped, so 12:05:59 shows as 12:05.
            holder.tvTime.text = holder.itemView.context.getString(
                R.string.goal_completed_time_format,
                sdf.format(Date(goal.completedAt))
            )
        }

        override fun getItemCount() = goals.size
    }
}
