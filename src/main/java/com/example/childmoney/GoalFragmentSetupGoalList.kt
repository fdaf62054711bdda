/*
 * Fills the goal screen's summary card and installs adapters for the active and completed goal
 * lists, all on the main dispatcher so callers may start it from a background coroutine. Active
 * rows turn each goal's balance into a clamped percentage and pick colors by goal type. Their
 * button switches from accelerating to redeeming once the goal is full. History rows show only the
 * name, completion date and target.
 */
package com.example.childmoney

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.childmoney.GoalFragment.GoalViewHolder
import com.example.childmoney.GoalFragment.HistoryGoalInlineViewHolder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GoalFragment.setupGoalListViews(
        root: View,
        allActiveGoals: List<Goal>,
        historyGoals: List<Goal>,
        goalProgresses: Map<String, Double>,
        totalGoalsCount: Int,
        completedCount: Int,
        overallProgressPercent: Int
    ) = withContext(Dispatchers.Main) {
        // 更新全局大卡片进度
        root.findViewById<TextView>(R.id.tvOverallCount)?.text = getString(R.string.analysis_rank_index, completedCount)
        // Both counts use the same analysis_rank_index format, and the total gets a leading slash
        // so the two views read as completed / total.
        root.findViewById<TextView>(R.id.tvTotalGoalsSlash)?.text = " / " + getString(R.string.analysis_rank_index, totalGoalsCount)
        // The caller's percentage feeds both the bar and the label below unchanged.
        root.findViewById<ProgressBar>(R.id.pbOverallGoals)?.progress = overallProgressPercent
        root.findViewById<TextView>(R.id.tvOverallPercent)?.text = getString(R.string.goal_overall_progress_label, overallProgressPercent)

        // Each call installs new adapters that hold the lists passed in. Later changes need
        // another call to setupGoalListViews.
        rvGoals.adapter = object : RecyclerView.Adapter<GoalViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_goal, parent, false)
                return GoalViewHolder(view)
            }

            override fun onBindViewHolder(holder: GoalViewHolder, position: Int) {
                val goal = allActiveGoals[position]
                // A goal with no entry in goalProgresses is treated as having a zero balance.
                val balance = goalProgresses[goal.id] ?: 0.0
                // The value is truncated and clamped: 250 of 1000 gives 25, 999 of 1000 gives 99
                // (not 100), 1500 of 1000 gives 100, and a non-positive target gives 0.
                val progress = if (goal.targetAmount > 0) ((balance / goal.targetAmount) * 100).toInt().coerceIn(0, 100) else 0

                holder.tvName.text = goal.name
                holder.tvPercent.text = getString(R.string.goal_progress_format, balance, goal.targetAmount)
                holder.pb.progress = progress

                // 优先级样式映射
                val (typeName, typeColor, typeBgColor) = when (goal.type) {
                    // Type 0 is high and 1 is medium; every other value, including negatives,
                    // falls into the low style.
                    0 -> Triple(getString(R.string.goal_priority_high_short), "#F44336", "#FFEBEE") // 高优先级 (红)
                    1 -> Triple(getString(R.string.goal_priority_medium_short), "#FFB300", "#FFF3E0") // 中优先级 (橙/黄)
                    else -> Triple(getString(R.string.goal_priority_low_short), "#4CAF50", "#E8F5E9") // 低优先级 (绿)
                }

                holder.tvPriority.text = typeName
                holder.tvPriority.setTextColor(Color.parseColor(typeColor))
                holder.tvPriority.backgroundTintList = ColorStateList.valueOf(Color.parseColor(typeBgColor))

                holder.ivIcon.setImageResource(R.drawable.ic_heart) // 统一使用爱心
                // The shared heart icon is set apart only by tinting it and its backdrop with the
                // priority colors.
                holder.ivIcon.imageTintList = ColorStateList.valueOf(Color.parseColor(typeColor))
                holder.ivIconBg.backgroundTintList = ColorStateList.valueOf(Color.parseColor(typeBgColor))

                // 设置进度条颜色逻辑
                val pbColor = when (goal.type) {
                    // Only high-priority bars change color on completion, while medium and low
                    // bars keep one color at any progress.
                    0 -> if (progress == 100) "#4CAF50" else "#F44336" // 高优：红色，达成后变绿
                    1 -> "#FFB300" // 中优：橙色
                    else -> "#4CAF50" // 低优：绿色
                }
                holder.pb.progressTintList = ColorStateList.valueOf(Color.parseColor(pbColor))

                // 百分比文字设为统一灰色
                holder.tvPercent.setTextColor(Color.parseColor("#757575"))

                // Because progress is clamped, this is true only at exactly 100, which is reached
                // when the balance is at least the target.
                if (progress >= 100) {
                    // 达成后按钮变橙色，点击执行兑现
                    holder.btnAcc.text = getString(R.string.confirm_redeem)
                    holder.btnAcc.setBackgroundResource(R.drawable.bg_button_orange)
                    holder.btnAcc.setTextColor(Color.WHITE)
                    // Listeners are reassigned on every bind because RecyclerView reuses holders,
                    // so a recycled row must not keep an earlier goal's action.
                    holder.btnAcc.setOnClickListener { showRedeemGoalDialog(goal, root) }
                } else {
                    holder.btnAcc.text = getString(R.string.goal_accelerate)
                    holder.btnAcc.setBackgroundResource(R.drawable.bg_button_green)
                    holder.btnAcc.setTextColor(Color.WHITE)
                    // Below target, the button switches the fragment to tab index 1 instead of
                    // acting on this goal.
                    holder.btnAcc.setOnClickListener { selectTab(1) }
                }

                holder.itemView.setOnLongClickListener {
                    showGoalActionPopup(goal, it)
                    // Returning true consumes the long press so no regular click fires after the
                    // popup opens.
                    true
                }
            }
            override fun getItemCount() = allActiveGoals.size
        }

        rvHistoryGoals.adapter = object : RecyclerView.Adapter<HistoryGoalInlineViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryGoalInlineViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_goal_history_inline, parent, false)
                return HistoryGoalInlineViewHolder(view)
            }

            override fun onBindViewHolder(holder: HistoryGoalInlineViewHolder, position: Int) {
                val goal = historyGoals[position]
                holder.tvName.text = goal.name
                // completedAt is in epoch milliseconds and is formatted as a full date with
                // literal text in the pattern, then wrapped again by goal_reached_format.
                val sdf = SimpleDateFormat("yyyy年MM月dd日达成", Locale.CHINA)
                holder.tvDate.text = getString(R.string.goal_reached_format, sdf.format(Date(goal.completedAt)))
                holder.tvAmount.text = getString(R.string.goal_amount_format, goal.targetAmount)
            }
            override fun getItemCount() = historyGoals.size
        }
    }
