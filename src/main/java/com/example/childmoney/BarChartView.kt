/*
 * Draws grouped income and expense bars, one pair per BarData entry, over a dashed horizontal grid
 * whose top value is rounded up from the largest amount. setData stores the list and invalidates.
 * onDraw then recomputes the scale and layout from the current view size on every pass. Paddings,
 * text sizes and corner radii are raw pixel values, and an empty list draws nothing.
 */
package com.example.childmoney

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.pow

/**
 * The only constructor requires an AttributeSet, as supplied when the view is inflated from layout
 * XML.
 */
class BarChartView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * One Paint serves grid, text and bars; each section sets the color, style, alignment and path
     * effect it needs before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var data: List<BarData> = emptyList()
    
    private val incomeColor = Color.parseColor("#6ED470")
    private val expenseColor = Color.parseColor("#FF6B6B")
    private val labelColor = Color.parseColor("#868E96")
    private val gridColor = Color.parseColor("#F1F3F5")

    data class BarData(val name: String, val income: Float, val expense: Float)

    fun setData(newData: List<BarData>) {
        data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty()) return

        val width = width.toFloat()
        val height = height.toFloat()
        val paddingLeft = 80f
        val paddingRight = 20f
        val paddingBottom = 60f
        val paddingTop = 40f

        val chartWidth = width - paddingLeft - paddingRight
        val chartHeight = height - paddingTop - paddingBottom

        // 计算最大值以确定 Y 轴刻度
        val maxVal = data.flatMap { listOf(it.income, it.expense) }.maxOrNull() ?: 100f
        // Rounds the maximum up to a multiple of half its power of ten. For 37, the magnitude is
        // 10 and the interval 5, so ceil(7.4) × 5 gives 40. For 3, the result is 3, raised to the
        // floor of 10. A maximum of 0 or below uses 100.
        val scale = if (maxVal > 0f) {
            val d = maxVal.toDouble()
            val magnitude = 10.0.pow(kotlin.math.floor(kotlin.math.log10(d))).toFloat()
            val interval = magnitude / 2.0
            val top = kotlin.math.ceil(d / interval) * interval
            top.toFloat().coerceAtLeast(10f)
        } else 100f
        
        // Pixels per data unit; bar heights and grid positions both multiply by this.
        val heightPerUnit = chartHeight / scale

        // 绘制网格线和 Y 轴数值
        paint.strokeWidth = 2f
        paint.textSize = 24f
        paint.textAlign = Paint.Align.RIGHT
        paint.pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)

        val steps = 4
        for (i in 0..steps) {
            // Grid values are truncated to Int and positioned from the truncated value. A scale of
            // 25 gives lines at 0, 6, 12, 18 and 25, not at 6.25 steps.
            val value = ((scale / steps) * i).toInt()
            val y = height - paddingBottom - (value * heightPerUnit)
            
            paint.color = gridColor
            paint.style = Paint.Style.STROKE
            canvas.drawLine(paddingLeft, y, width - paddingRight, y, paint)
            
            paint.color = labelColor
            paint.style = Paint.Style.FILL
            // The dash effect is cleared so label text is drawn solid, then restored for the next
            // grid line.
            paint.pathEffect = null
            canvas.drawText("$value", paddingLeft - 10f, y + 10f, paint)
            paint.pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)
        }
        paint.pathEffect = null

        // 绘制柱状图
        val barWidth = chartWidth / data.size * 0.35f
        val barGap = chartWidth / data.size * 0.05f
        
        data.forEachIndexed { index, item ->
            val centerX = paddingLeft + (chartWidth / data.size) * index + (chartWidth / data.size) / 2f
            
            // 收入柱
            paint.color = incomeColor
            val incomeHeight = item.income * heightPerUnit
            val incomeRect = RectF(
                centerX - barWidth - barGap / 2f,
                height - paddingBottom - incomeHeight,
                centerX - barGap / 2f,
                height - paddingBottom
            )
            canvas.drawRoundRect(incomeRect, 12f, 12f, paint)

            // 支出柱
            paint.color = expenseColor
            val expenseHeight = item.expense * heightPerUnit
            val expenseRect = RectF(
                centerX + barGap / 2f,
                height - paddingBottom - expenseHeight,
                centerX + barWidth + barGap / 2f,
                height - paddingBottom
            )
            canvas.drawRoundRect(expenseRect, 12f, 12f, paint)

            // 底部标签
            paint.color = labelColor
            // These label settings stay on the shared paint after the loop; the next onDraw resets
            // textSize and alignment before drawing the grid.
            paint.textSize = 26f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(item.name, centerX, height - 10f, paint)
        }
    }
}
