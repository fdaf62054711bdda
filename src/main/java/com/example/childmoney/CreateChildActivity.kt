/*
 * Shows a screen whose whole content is one code-built TextView with fixed placeholder text, with
 * no layout file, state or input.
 */
package com.example.childmoney

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * “创建孩子界面”的占位页：仅显示一行提示文字。
 */
class CreateChildActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 占位 UI：这里直接用 TextView 展示提示文案
        val textView = TextView(this).apply {
            text = "创建孩子界面 (Placeholder)"
        }
        // 设为页面内容
        setContentView(textView)
    }
}
