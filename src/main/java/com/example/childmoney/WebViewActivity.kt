package com.example.childmoney

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows an agreement page in the app. Callers pass the page title as "TITLE" and its address as
 * "URL"; the back button closes the page.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("TITLE") ?: ""
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.webView)
        // Links stay inside this view instead of opening an outside browser.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }
}
