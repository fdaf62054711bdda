/*
 * Shows the current user's reward tasks and lets them confirm finished tasks or delete any task.
 * The user id is read from shared preferences and passed to DatabaseHelper.getTasks, and the
 * resulting list feeds ManagementTaskAdapter. The adapter's two callbacks open the confirm and
 * delete dialogs. Each dialog writes through DatabaseHelper and then calls refreshData, which
 * reloads the list and builds a new adapter. refreshData also runs on every onResume, so tasks
 * added in AddRewardTaskActivity appear when this screen returns.
 */
package com.example.childmoney

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RewardTaskActivity : AppCompatActivity() {

    lateinit var dbHelper: DatabaseHelper
    /**
     * Stays null when no id is stored; the list then shows as empty and confirming writes nothing.
     */
    private var currentUserId: String? = null
    private lateinit var rvTasks: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * Replaced by a new instance on each non-empty refresh, so each instance holds only one list
     * loaded from the database.
     */
    private lateinit var adapter: ManagementTaskAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_task)
        dbHelper = DatabaseHelper(this)
        currentUserId = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE).getString("current_user_id", null)
        rvTasks = findViewById<RecyclerView>(R.id.rvTasks)
        tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        rvTasks.layoutManager = LinearLayoutManager(this)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btnAddTask).setOnClickListener {
            startActivity(Intent(this, AddRewardTaskActivity::class.java))
        }
        // onResume follows onCreate, so the first launch loads the list twice.
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    fun refreshData() {
        // A missing user id gives an empty list, which takes the same path as having no tasks.
        val tasks = currentUserId?.let { dbHelper.getTasks(it) } ?: emptyList()
        if (tasks.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            // The old adapter is not cleared, only hidden together with the list.
            rvTasks.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvTasks.visibility = View.VISIBLE
            adapter = ManagementTaskAdapter(tasks, { task ->
                showConfirmDialog(task)
            }, { task ->
                showDeleteDialog(task)
            })
            rvTasks.adapter = adapter
        }
    }

    private fun showConfirmDialog(task: RewardTask) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_task, null)
        val tvTaskName = dialogView.findViewById<TextView>(R.id.tvTaskName)
        val tvTaskReward = dialogView.findViewById<TextView>(R.id.tvTaskReward)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)

        tvTaskName.text = task.name
        // A reward of 5.0 is shown as "¥5.00".
        tvTaskReward.text = "¥${String.format("%.2f", task.reward)}"

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            // The dialog is dismissed whether or not a user id exists.
            currentUserId?.let { uid ->
                dbHelper.addTransaction(uid, DatabaseHelper.TYPE_INCOME, task.reward, "任务奖励", "完成任务: ${task.name}")
                // The income transaction is recorded first, then the task is marked confirmed, and
                // only then is the list reloaded so it reflects both writes.
                dbHelper.updateTaskStatus(task.id, DatabaseHelper.TASK_STATUS_CONFIRMED)
                refreshData()
                Toast.makeText(this, "奖励已发放！", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun showDeleteDialog(task: RewardTask) {
        AlertDialog.Builder(this)
            .setTitle("删除任务")
            .setMessage("确定要删除任务「${task.name}」吗？")
            .setPositiveButton("删除") { _, _ ->
                dbHelper.deleteTask(task.id)
                refreshData()
                Toast.makeText(this, "任务已删除", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Binds the task list it is given and reports button taps through the two callbacks, leaving
     * all database work to the activity.
     */
    class ManagementTaskAdapter(
        private val tasks: List<RewardTask>,
        private val onConfirmClick: (RewardTask) -> Unit,
        private val onDeleteClick: (RewardTask) -> Unit
    ) : RecyclerView.Adapter<ManagementTaskAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reward_task_mgmt, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val task = tasks[position]
            holder.tvName.text = task.name
            holder.tvReward.text = "奖励: ¥${String.format("%.2f", task.reward)}"
            // A new formatter is created on every bind.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // The deadline is read as epoch milliseconds; for example, 0 formats as 1970-01-01 in
            // UTC.
            holder.tvDeadline.text = "截止日期: ${sdf.format(Date(task.deadline))}"

            // Finished tasks show the confirm button; active tasks hide it.
            when (task.status) {
                DatabaseHelper.TASK_STATUS_FINISHED -> {
                    holder.tvStatus.text = "待确认"
                    holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#FFA94D"))
                    holder.btnConfirm.visibility = View.VISIBLE
                }
                DatabaseHelper.TASK_STATUS_ACTIVE -> {
                    holder.tvStatus.text = "进行中"
                    holder.tvStatus.setTextColor(android.graphics.Color.parseColor("#757575"))
                    holder.btnConfirm.visibility = View.GONE
                }
            }

            // Listeners are set on every bind so a recycled holder always acts on the task at its
            // current position.
            holder.btnDelete.setOnClickListener { onDeleteClick(task) }
            holder.btnConfirm.setOnClickListener { onConfirmClick(task) }
        }

        override fun getItemCount() = tasks.size

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvTaskName)
            val tvReward: TextView = view.findViewById(R.id.tvTaskReward)
            val tvDeadline: TextView = view.findViewById(R.id.tvDeadline)
            val tvStatus: TextView = view.findViewById(R.id.tvStatus)
            /**
             * Both buttons are typed as plain View, so the layout may use any clickable view for
             * them.
             */
            val btnDelete: View = view.findViewById(R.id.btnDelete)
            val btnConfirm: View = view.findViewById(R.id.btnConfirm)
        }
    }
}
