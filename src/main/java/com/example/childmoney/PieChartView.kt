/*
 * Draws a map of labelled amounts as a pie, with one slice per entry in the map's iteration order,
 * starting at the top and running clockwise, and reports which slice a tap lands on. setData
 * stores the map and asks for a redraw. onDraw and onTouchEvent each work out the same centre and
 * radius from the current view size and walk the entries in the same order, so a tap angle falls
 * in the slice drawn there. The callback set through setOnSliceClickListener gets the hit slice's
 * label and raw value.
 */
package com.example.childmoney

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class PieChartView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var data: Map<String, Float> = emptyMap()
    private var onSliceClickListener: ((String, Float) -> Unit)? = null

    // 鲜艳但统一的颜色列表
    val colors = listOf(
        Color.parseColor("#FF6B6B"), // 红
        Color.parseColor("#FFD43B"), // 黄
        Color.parseColor("#6ED470"), // 绿
        Color.parseColor("#448AFF"), // 蓝
        Color.parseColor("#E040FB"), // 紫
        Color.parseColor("#868E96")  // 灰
    )
    /**
     * One rectangle is reused for every draw and reset to the current bounds each time, so onDraw
     * allocates no new one.
     */
    private val rectF = RectF()

    init {
        textPaint.color = Color.parseColor("#333333")
        textPaint.textSize = (resources.displayMetrics.density * 11)
        textPaint.textAlign = Paint.Align.CENTER
    }

    fun setData(newData: Map<String, Float>) {
        data = newData
        invalidate()
    }

    fun setOnSliceClickListener(listener: (String, Float) -> Unit) {
        onSliceClickListener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty()) return
        val total = data.values.sum()
        // An all-zero total returns here, before any slice size is divided by it.
        if (total == 0f) return

        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2; val cy = h / 2
        // The radius is 60% of half the smaller side, which leaves room for labels at 1.3 times
        // the radius; a 400×300 view gives radius 90 and labels 117 from the centre.
        val radius = kotlin.math.min(w, h) / 2 * 0.6f
        rectF.set(cx - radius, cy - radius, cx + radius, cy + radius)

        var startAngle = -90f
        data.entries.forEachIndexed { index, (label, value) ->
            val sweep = 360f * (value / total)
            // Colours repeat after six entries, so the seventh slice is red again.
            paint.color = colors[index % colors.size]
            paint.style = Paint.Style.FILL
            canvas.drawArc(rectF, startAngle, sweep, true, paint)

            // Only slices wider than 10 degrees get a label, which means more than about 2.8% of
            // the total.
            if (sweep > 10f) {
                val midAngle = Math.toRadians((startAngle + sweep / 2).toDouble())
                val tx = cx + (radius * 1.3f) * cos(midAngle).toFloat()
                val ty = cy + (radius * 1.3f) * sin(midAngle).toFloat()
                // The percentage is cut toward zero, so three equal values show 33% each.
                val pct = (value / total * 100).toInt()
                canvas.drawText("$label $pct%", tx, ty, textPaint)
            }
            startAngle += sweep
        }
    }

    // 处理触摸事件
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.x
            val y = event.y
            val cx = width / 2f
            val cy = height / 2f

            // 判断触摸点是否在饼图内部
            val dx = x - cx
            val dy = y - cy
            val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            val radius = minOf(width, height).toFloat() / 2 * 0.6f

            if (distance <= radius) {
                // 计算触摸点的角度 (0-360)
                var angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))
                angle = (angle + 360) % 360  // 转换到0-360范围
                // A tap straight above the centre gives -90, then 270, then 0, which matches the
                // drawing's start at -90 degrees.
                angle = (angle + 90) % 360   // 调整起始角度（-90度对应顶部）

                // 根据角度找到对应的切片
                val total = data.values.sum()
                var startAngle = 0.0

                data.entries.forEach { (label, value) ->
                    val sweep = 360f * (value / total)
                    // Each range includes its start and excludes its end, so a tap exactly on a
                    // boundary goes to the later slice.
                    if (angle >= startAngle && angle < startAngle + sweep) {
                        onSliceClickListener?.invoke(label, value)
                        return true
                    }
                    startAngle += sweep
                }
            }
            // Every down press is consumed, including one outside the pie, so the view keeps
            // getting the rest of that gesture.
            return true
        }
        return super.onTouchEvent(event)
    }
}
