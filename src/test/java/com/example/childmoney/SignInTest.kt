/*
 * Covers WeChat sign-in from the login screen to the screen that follows, using LoginActivity,
 * WXEntryActivity callbacks built by WeChatStandIn, the auth server in TestEnv.standIns and the
 * ChildMoneyPrefs entries left afterwards. A user is signed in either by approving a WeChat
 * request through the UI or by serverLogin, which posts the login straight to the auth path with
 * OkHttp and returns real tokens. Started activities are popped from the application shadow's
 * queue, so tests empty it before a click whose intent they want to read. Token refresh through
 * AuthManager, the feedback screen reached from the message list, and logout are checked against
 * the same servers.
 */
package com.example.childmoney

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.childmoney.wxapi.WXEntryActivity
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.AuthStandIn
import stubs.WeChatCodes
import stubs.WeChatStandIn
import stubs.WeChatUser
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The login screen, the WeChat callback, role selection (reached), token refresh, feedback and logout. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Set in setUp from TestEnv.reset(), which returns the application each test works with.
     */
    private lateinit var app: Application
    /**
     * A getter, so every read uses the current app and not one captured before setUp ran.
     */
    private val prefs get() = app.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        app = TestEnv.reset()
    }

    /** Opens the login screen, ticks the box as asked and presses the WeChat button. */
    private fun pressLogin(tick: Boolean = true): LoginActivity {
        // A new LoginActivity is built on each call, so a test that presses twice holds two
        // separate screens.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<CheckBox>(R.id.cbAgreement).isChecked = tick
        login.findViewById<Button>(R.id.btnWechatLogin).performClick()
        return login
    }

    /** Signs [user] in at the auth stand-in directly (as WXEntryActivity does); returns the reply's data. */
    private fun serverLogin(user: WeChatUser): JSONObject {
        // WeChatCodes.issue gives a code that the server exchanges for this user; the server
        // refuses a made-up code, as cancelDenialAndServerErrorsEndInToasts shows.
        val body = JSONObject().put("action", "login").put("code", WeChatCodes.issue(user)).toString()
        val request = Request.Builder().url(TestEnv.standIns.baseUrl + AuthStandIn.LOGIN_PATH)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // The reply must have a "data" object: getJSONObject throws otherwise, and use closes the
        // response even when parsing fails.
        OkHttpClient().newCall(request).execute().use { return JSONObject(it.body!!.string()).getJSONObject("data") }
    }

    private fun nextStarted(): Intent? {
        // Peeking leaves the intent queued; waitFor gives the asynchronous login time to start its
        // next screen, and the result is null if nothing started in time.
        TestEnv.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @After
    fun finish() = TestEnv.finish()

    @Test
    fun loginScreenAsksForTheAgreementAndForWeChat() {
        // Kept after the second press because its agreement text is used for the link check below.
        val unticked = pressLogin(tick = false)
        assertEquals("请先阅读并勾选用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        pressLogin()
        // WeChatStandIn.install was not called, so the ticked press stops at the install check,
        // and the assertNull below shows that no auth request went out.
        assertEquals("您的设备未安装微信", ShadowToast.getTextOfLatestToast())
        assertNull(WeChatStandIn.takeRequest(app))

        // The three links open the in-app page with their title and address.
        val text = unticked.findViewById<TextView>(R.id.tvAgreement).text as Spanned
        // Each span is clicked with a throwaway TextView, its started intent is popped, and the
        // span's text is paired with that intent's TITLE and URL extras.
        val pages = text.getSpans(0, text.length, ClickableSpan::class.java).map { span ->
            span.onClick(TextView(app))
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString() to
                (intent.getStringExtra("TITLE") to intent.getStringExtra("URL"))
        }
        assertEquals(listOf(
            "《用户协议》" to ("用户协议" to "http://203.0.113.10/User_Agreement.html"),
            "《用户隐私政策》" to ("用户隐私政策" to "http://203.0.113.10/Privacy_Policy.html"),
            "《儿童隐私政策》" to ("儿童隐私政策" to "http://203.0.113.10/Privacy_Child.html"),
        ), pages)
    }

    @Test
    fun knownUserSignsInToTheMainScreenWithFamilyPulled() {
        val user = WeChatUser.random("爸爸")
        // The auth server knows this openid as a parent whose uuid is "p-" plus the openid; the
        // child row below uses the openid as family_id, so the family pull after login can find
        // it.
        TestEnv.standIns.auth.addUser(user.openid, "parent", uuid = "p-" + user.openid)
        TestEnv.standIns.supabase.upsert("users", buildJsonObject {
            put("id", "kid-" + user.openid); put("family_id", user.openid); put("name", "小红"); put("role", "child")
        })
        WeChatStandIn.install(app, user)
        pressLogin()
        // approve answers the login screen's pending request and returns the controller of the
        // WXEntryActivity it built.
        val entry = WeChatStandIn.approve(app)

        // The callback starts MainActivity, not role selection, because the server already has a
        // role for this openid.
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertTrue(entry.get().isFinishing)
        assertEquals("欢迎回来，爸爸", ShadowToast.getTextOfLatestToast())
        assertEquals("p-" + user.openid, prefs.getString("owner_user_id", null))
        assertEquals("parent", prefs.getString("user_role", null))
        assertEquals(user.openid, prefs.getString("wechat_openid", null))
        // The stored access token is real: the auth server maps it back to the same openid.
        assertEquals(user.openid, TestEnv.standIns.auth.userForAccessToken(prefs.getString("access_token", null))?.openid)
        val owner = TestEnv.io { TestEnv.db().userDao().getUserById("p-" + user.openid) }!!
        // The owner is saved locally with the openid in both its openid and its family_id.
        assertEquals(listOf(user.openid, user.openid, "parent"), listOf(owner.openid, owner.family_id, owner.role))
        assertEquals("小红", TestEnv.io { TestEnv.db().userDao().getUserById("kid-" + user.openid) }?.name)
    }

    @Test
    fun newUserIsSentToRoleSelection() {
        val user = WeChatUser.random("新用户")
        WeChatStandIn.install(app, user)
        pressLogin()
        WeChatStandIn.approve(app)

        // An openid with no role on the server gets tokens and its openid saved, but no
        // owner_user_id, and goes to role selection carrying openid, uuid and nickname.
        val next = nextStarted()!!
        assertEquals(RoleSelectionActivity::class.java.name, next.component?.className)
        assertEquals(user.openid, next.getStringExtra("openid"))
        assertEquals(TestEnv.standIns.auth.user(user.openid)!!.uuid, next.getStringExtra("uuid"))
        assertEquals("新用户", next.getStringExtra("nickname"))
        assertEquals(user.openid, prefs.getString("wechat_openid", null))
        assertNotNull(prefs.getString("access_token", null))
        assertNull(prefs.getString("owner_user_id", null))
    }

    @Test
    fun cancelDenialAndServerErrorsEndInToasts() {
        WeChatStandIn.install(app, WeChatUser.random())
        pressLogin()
        // The !! fails the test if pressing login did not send a request to WeChat.
        val request = WeChatStandIn.takeRequest(app)!!
        assertEquals("snsapi_userinfo", request.req.scope)

        // Cancel and deny each build a new WXEntryActivity from the same request, and both close
        // it with their own toast.
        assertTrue(WeChatStandIn.cancel(app, request).get().isFinishing)
        assertEquals("登录取消", ShadowToast.getTextOfLatestToast())
        assertTrue(WeChatStandIn.deny(app, request).get().isFinishing)
        assertEquals("登录失败: -4", ShadowToast.getTextOfLatestToast())

        // A code the server refuses.
        fun answer(code: String) = Robolectric.buildActivity(WXEntryActivity::class.java,
            WeChatStandIn.responseIntent(app, request, 0, code)).setup().get()
        // answer builds a callback whose response carries errCode 0 and the given code, so the
        // code reaches the server; refusal happens asynchronously, hence the waitFor.
        val refused = answer("not-a-code")
        assertTrue(TestEnv.waitFor { refused.isFinishing })
        assertEquals("登录失败: 微信授权失败: invalid code", ShadowToast.getTextOfLatestToast())

        // The server setting is put back afterwards: SupabaseManager, built later, reads it.
        fun pointServerAt(url: String) = app.getSharedPreferences(ServerConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(ServerConfig.KEY_BASE_URL, url).commit()
        // The try ensures the base URL set in the finally block is restored even if an assertion
        // in between fails.
        try {
            // An HTTP error closes the screen too.
            pointServerAt(TestEnv.standIns.baseUrl + "/missing")
            val httpError = answer(WeChatCodes.issue(WeChatUser.random()))
            assertTrue(TestEnv.waitFor { httpError.isFinishing })

            // No server at all.
            pointServerAt("http://127.0.0.1:1")
            val offline = answer(WeChatCodes.issue(WeChatUser.random()))
            assertTrue(TestEnv.waitFor { offline.isFinishing })
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误"))
            assertNull(prefs.getString("access_token", null))
        } finally {
            pointServerAt(TestEnv.standIns.baseUrl)
        }
    }

    @Test
    fun refreshStoresNewTokensAndAnswersFalseWithoutOrWithAStaleOne() {
        // refresh turns the callback into a return value: the latch waits up to 10 seconds, and
        // answer!! fails the test if the callback never ran.
        fun refresh(): Boolean {
            var answer: Boolean? = null
            val done = CountDownLatch(1)
            AuthManager.refreshToken(app) { answer = it; done.countDown() }
            done.await(10, TimeUnit.SECONDS)
            return answer!!
        }
        var called = false
        // With no stored token, the callback runs before refreshToken returns, which is why called
        // is already true on the next line.
        AuthManager.refreshToken(app) { assertFalse(it); called = true }
        assertTrue("no stored token answers at once", called)

        val user = WeChatUser.random("妈妈")
        // serverLogin supplies a real token pair, and storing it is all refresh needs.
        val old = serverLogin(user)
        prefs.edit().putString("access_token", old.getString("accessToken"))
            .putString("refresh_token", old.getString("refreshToken")).commit()
        assertTrue(refresh())
        val access = prefs.getString("access_token", null)
        val refreshToken = prefs.getString("refresh_token", null)
        // Refresh rotates the pair, so the stored refresh token changes and the access token still
        // maps to the same openid.
        assertNotEquals(old.getString("refreshToken"), refreshToken)
        assertEquals(user.openid, TestEnv.standIns.auth.userForAccessToken(access)?.openid)
        // The refresh also stores the account's nickname under parent_nickname.
        assertEquals("妈妈", prefs.getString("parent_nickname", null))

        // A refresh token is good once: the used one is refused and the stored pair stays.
        prefs.edit().putString("refresh_token", old.getString("refreshToken")).commit()
        // The old refresh token, already used once above, is refused: refresh answers false and
        // the pair stored by the good refresh is left in place.
        assertFalse(refresh())
        assertEquals(access, prefs.getString("access_token", null))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun feedbackFromTheMessageListListsSendsAndShowsRepliesAndClosesWithoutToken() {
        // Feedback is reached the way a user reaches it, through the settings page and the
        // quick-notify entry of MainActivity.
        TestEnv.saveParentAndChild(family = "family-feedback")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnBottomSettings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Pops every queued start, so the next nextStartedActivity is the intent from the
        // quick-notify click.
        while (shadowOf(app).nextStartedActivity != null) Unit
        main.findViewById<android.view.View>(R.id.llQuickNotify).performClick()
        // The message list is built from the intent that quick-notify started.
        val contacts = Robolectric.buildActivity(MessageListActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        /** Taps the contact named [name] in the message list; returns the [screen] it starts. */
        fun open(name: String, screen: Class<*> = FeedbackActivity::class.java): Intent {
            // Waits until both rows are laid out; single then fails if no row, or more than one
            // row, has this name.
            assertTrue(TestEnv.waitFor { contacts.rvContacts.childCount == 2 })
            (0 until 2).map { contacts.rvContacts.getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.tvName).text.toString() == name }.performClick()
            return shadowOf(app).nextStartedActivity.also { assertEquals(screen.name, it.component?.className) }
        }
        // The system-messages contact opens ChatActivity, not FeedbackActivity.
        open("系统消息", ChatActivity::class.java)

        // No access_token is stored yet, so FeedbackActivity finishes during setup and shows a
        // toast.
        val closed = Robolectric.buildActivity(FeedbackActivity::class.java, open("问题反馈")).setup().get()
        assertTrue(closed.isFinishing)
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())

        val user = WeChatUser.random()
        // A real access token from serverLogin, plus the nickname that the sent entry must carry.
        prefs.edit().putString("access_token", serverLogin(user).getString("accessToken"))
            .putString("parent_nickname", "爸爸").commit()
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java, open("问题反馈")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvMessages)
        // The only item at first is the welcome line.
        assertTrue("welcome shown", TestEnv.waitFor { list.adapter!!.itemCount == 1 })

        val long = "统计页的饼图颜色太淡了，看不清"
        screen.findViewById<EditText>(R.id.etContent).setText(long)
        screen.findViewById<ImageView>(R.id.btnSend).performClick()
        // childCount counts laid-out rows: the welcome line and the sent message.
        assertTrue("sent entry listed", TestEnv.waitFor { list.childCount == 2 })
        // Entries are matched by the signed-in openid; single fails if none, or more than one, was
        // sent.
        val entry = TestEnv.standIns.feedback.entries().single { it.openid == user.openid }
        assertEquals(listOf(long, "爸爸"), listOf(entry.content, entry.nickname))
        // The input is emptied after a successful send.
        assertEquals("", screen.findViewById<EditText>(R.id.etContent).text.toString())
        // The long message wraps beside the avatar and starts inside its row's padding.
        val row = list.getChildAt(1)
        val bubble = row.findViewById<TextView>(R.id.tvContent)
        assertEquals(long, bubble.text.toString())
        assertTrue(bubble.lineCount > 1)
        // The bubble's parent starts at or after the row's start padding, so the text does not run
        // into the row's edge.
        assertTrue((bubble.parent as android.view.View).left >= row.paddingStart)

        // The next poll shows the staff's reply.
        TestEnv.standIns.feedback.reply(entry.id, "已修复")
        // Moves the main looper's clock on by 10 seconds so the scheduled poll runs and fetches
        // the reply, which becomes the third item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue("reply shown", TestEnv.waitFor { list.adapter!!.itemCount == 3 })
    }

    @Test
    fun logoutClearsTheUserButKeepsTheServerSetting() {
        // Saves a parent, a child and a token, so logout has user data to clear.
        TestEnv.saveParentAndChild(family = "family-logout")
        prefs.edit().putString("access_token", "t").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.btnBottomSettings).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Empties the queue so the intent read after the logout click is the one logout started.
        while (shadowOf(app).nextStartedActivity != null) Unit

        main.findViewById<Button>(R.id.btnLogout).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The flags must be exactly NEW_TASK and CLEAR_TASK together, so the login screen replaces
        // the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        // Every ChildMoneyPrefs entry is removed, while the server URL, kept in ServerConfig's
        // separate prefs file, survives.
        assertTrue(prefs.all.isEmpty())
        assertEquals(TestEnv.standIns.baseUrl, app.getSharedPreferences(ServerConfig.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(ServerConfig.KEY_BASE_URL, null))
        // The login screen now stays up instead of skipping to the main screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // Login only skips itself when an owner is saved, and logout removed that owner.
        assertFalse(login.isFinishing)
    }
}
