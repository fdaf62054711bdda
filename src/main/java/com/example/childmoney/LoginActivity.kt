/*
 * Controls entry to the app through a WeChat sign-in. onCreate first checks shared preferences for
 * a saved owner_user_id and, if one is found, goes straight to MainActivity. Otherwise it shows
 * the login layout, creates and registers the WeChat API object, and sets up the login button,
 * which calls wechatLogin only when the agreement checkbox is ticked. wechatLogin sends a SendAuth
 * request through the api field that onCreate set. setupAgreementLinks makes three titles in the
 * agreement sentence clickable, and each one opens WebViewActivity with a title and a page address
 * through openInApp.
 */
package com.example.childmoney

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate, after the logged-in check, so it is ready before the button
     * listener that leads to wechatLogin can fire.
     */
    private lateinit var api: IWXAPI
    /**
     * The same ID goes to createWXAPI and to both registerApp calls.
     */
    private val APP_ID = "YOUR_WECHAT_APP_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Check if already logged in
        val sharedPref = getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        // A saved owner skips login, as MainActivity's check does, and the return before
        // setContentView means no layout or SDK setup runs on this path.
        if (sharedPref.getString("owner_user_id", null) != null) {
            startMainActivity()
            return
        }

        setContentView(R.layout.activity_login)

        // Initialize WeChat API
        api = WXAPIFactory.createWXAPI(this, APP_ID, false)
        
        // 注册 appId
        val regResult = api.registerApp(APP_ID)
        // The registration result is only logged, and the button is set up whatever it returns.
        Log.d("WXLogin", "WeChat SDK register result: $regResult")

        val cbAgreement = findViewById<CheckBox>(R.id.cbAgreement)
        val btnWechatLogin = findViewById<Button>(R.id.btnWechatLogin)
        
        // With the checkbox unticked, a click only shows a toast, and no request leaves the app.
        btnWechatLogin.setOnClickListener {
            if (!cbAgreement.isChecked) {
                Toast.makeText(this, "请先阅读并勾选用户协议和隐私政策", Toast.LENGTH_SHORT).show()
            } else {
                wechatLogin()
            }
        }

        setupAgreementLinks()
    }

    private fun setupAgreementLinks() {
        val tvAgreement = findViewById<TextView>(R.id.tvAgreement)
        val fullText = "我已阅读并同意《用户协议》、《用户隐私政策》和《儿童隐私政策》"
        val spannableString = SpannableString(fullText)

        // Each bracketed title must appear exactly in fullText, or indexOf gives -1 and setSpan
        // gets a bad range. For example, "《用户协议》" starts at 7 and is 6 characters long, so its end is
        // 13.
        val userAgreementStart = fullText.indexOf("《用户协议》")
        val userAgreementEnd = userAgreementStart + "《用户协议》".length

        val privacyPolicyStart = fullText.indexOf("《用户隐私政策》")
        val privacyPolicyEnd = privacyPolicyStart + "《用户隐私政策》".length

        val childPrivacyStart = fullText.indexOf("《儿童隐私政策》")
        val childPrivacyEnd = childPrivacyStart + "《儿童隐私政策》".length

        // Each span overrides updateDrawState to draw its title in the same green with no
        // underline, in place of the default link style.
        val userAgreementSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openInApp("用户协议", "http://203.0.113.10/User_Agreement.html")
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#66BB6A")
                ds.isUnderlineText = false // 关键：移除原色/下划线
            }
        }

        val privacyPolicySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openInApp("用户隐私政策", "http://203.0.113.10/Privacy_Policy.html")
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#66BB6A") // 主题绿
                ds.isUnderlineText = false
            }
        }

        val childPrivacySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openInApp("儿童隐私政策", "http://203.0.113.10/Privacy_Child.html")
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#66BB6A")
                ds.isUnderlineText = false
            }
        }

        spannableString.setSpan(userAgreementSpan, userAgreementStart, userAgreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(privacyPolicySpan, privacyPolicyStart, privacyPolicyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(childPrivacySpan, childPrivacyStart, childPrivacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvAgreement.text = spannableString
        // LinkMovementMethod passes touches to the ClickableSpans; without it the spans are drawn
        // but onClick is never called.
        tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        tvAgreement.setHighlightColor(Color.TRANSPARENT) // 移除点击高亮背景
    }

    /**
     * The title and address travel as the TITLE and URL extras, so these keys must match what the
     * receiving activity reads.
     */
    private fun openInApp(title: String, url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("TITLE", title)
        intent.putExtra("URL", url)
        startActivity(intent)
    }

    private fun wechatLogin() {
        Log.d("WXLogin", "WeChat login button clicked")
        
        // Returns early with a toast when WeChat is not installed, so sendReq is tried only when
        // the check passes.
        if (!api.isWXAppInstalled) {
            Toast.makeText(this, "您的设备未安装微信", Toast.LENGTH_SHORT).show()
            Log.d("WXLogin", "WeChat is not installed")
            return
        }

        val req = SendAuth.Req()
        // The scope asks for user info. The state and transaction travel with the request, and the
        // transaction differs on each tap because it carries the current time in milliseconds
        // after "login_".
        req.scope = "snsapi_userinfo"
        req.state = "child_money_login"
        req.transaction = "login_" + System.currentTimeMillis()
        
        // 再次确保注册
        api.registerApp(APP_ID)
        
        Log.d("WXLogin", "Sending SendAuth request to WeChat...")
        val success = api.sendReq(req)
        Log.d("WXLogin", "api.sendReq result: $success")
        
        // A false result means the request was not handed off, and the toast then points to the
        // app-list permission.
        if (!success) {
            Toast.makeText(this, "调起微信失败，请确认微信是否有“读取应用列表”权限", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // finish() removes this screen from the back stack, so pressing Back in MainActivity does
        // not return to login.
        startActivity(intent)
        finish()
    }
}
