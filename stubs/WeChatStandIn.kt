// Stand-in for the WeChat app (com.tencent.mm) on the Robolectric device, for tests and runs: a
// sign-in service that the app's WeChat SDK (wechat-sdk-android 6.8.34) talks to unchanged.
//  - install(application, user) registers the package com.tencent.mm with WeChat's signing
//    certificate (read from the SDK) and the SDK's entry activity, so that IWXAPI.isWXAppInstalled
//    holds, with or without the signature check; uninstall removes it again.
//  - The SendAuth request that LoginActivity sends (IWXAPI.sendReq) reaches the device as a started
//    activity aimed at com.tencent.mm; takeRequest(application) takes it off Robolectric's queue of
//    started activities (with any non-WeChat intent started before it) and decodes it.
//  - approve/cancel/deny answer it as WeChat does: a SendAuth.Resp (errCode 0 with an
//    authorization code for the signed-in account, see WeChatCodes.kt; -2 user cancel; -4 denied),
//    with the request's state and transaction, sent with the SDK's own MMessageActV2 from
//    com.tencent.mm to <app package>.wxapi.WXEntryActivity (or the request's callback class), so
//    that the SDK's handleIntent accepts it and calls onResp. The entry activity is then started
//    through Robolectric and its controller returned (the test idles the main looper as usual).
package stubs

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object WeChatStandIn {
    const val PACKAGE = MMessageActV2.MM_ENTRY_PACKAGE_NAME
    const val ENTRY_ACTIVITY = MMessageActV2.MM_MSG_ENTRY_CLASS_NAME

    /** The token WeChat puts on the intents it sends to apps (checked by the SDK's handleIntent). */
    private const val WX_TOKEN = "com.tencent.mm.openapi.token"

    /** The account signed in to WeChat on the device; approve() issues codes for it. */
    @Volatile
    var user: WeChatUser = WeChatUser.random()

    /** The last authorization code handed out by approve(). */
    @Volatile
    var lastCode: String? = null
        private set

    /** A decoded request: what the app asked for and where the answer goes. */
    class AuthRequest(val req: SendAuth.Req, val appPackage: String, val appId: String?, val intent: Intent)

    @Suppress("DEPRECATION") // PackageInfo.signatures is what the SDK reads
    fun install(application: Application, user: WeChatUser = this.user) {
        this.user = user
        val app = ApplicationInfo().apply {
            packageName = PACKAGE
            name = "com.tencent.mm.app.Application"
            enabled = true
        }
        val info = PackageInfo().apply {
            packageName = PACKAGE
            versionName = "8.0.50"
            applicationInfo = app
            signatures = arrayOf(Signature(wechatCertificate()))
            activities = arrayOf(ActivityInfo().apply {
                name = ENTRY_ACTIVITY
                packageName = PACKAGE
                exported = true
                enabled = true
                applicationInfo = app
            })
        }
        shadowOf(application.packageManager).installPackage(info)
    }

    fun uninstall(application: Application) {
        shadowOf(application.packageManager).removePackage(PACKAGE)
    }

    /**
     * The next request the app sent to WeChat, taken off Robolectric's queue of started
     * activities; null when there is none.
     */
    fun takeRequest(application: Application): AuthRequest? {
        val started = shadowOf(application)
        while (true) {
            val intent = started.nextStartedActivity ?: return null
            if (intent.component?.packageName != PACKAGE) continue
            val extras = intent.extras ?: continue
            if (extras.getInt("_wxapi_command_type", 0) != ConstantsAPI.COMMAND_SENDAUTH) continue
            val appPackage = intent.getStringExtra("_mmessage_appPackage") ?: continue
            val appId = intent.getStringExtra("_mmessage_content")?.substringAfter("appid=", "")?.ifEmpty { null }
            return AuthRequest(SendAuth.Req(extras), appPackage, appId, intent)
        }
    }

    /** The user agrees: errCode 0 with a code for [user]. */
    fun approve(application: Application, request: AuthRequest = requireRequest(application)): ActivityController<out Activity> {
        if (!request.req.checkArgs()) return answer(application, request, BaseResp.ErrCode.ERR_COMM, null)
        val code = WeChatCodes.issue(user)
        lastCode = code
        return answer(application, request, BaseResp.ErrCode.ERR_OK, code)
    }

    /** The user backs out of the sign-in page: errCode -2. */
    fun cancel(application: Application, request: AuthRequest = requireRequest(application)): ActivityController<out Activity> =
        answer(application, request, BaseResp.ErrCode.ERR_USER_CANCEL, null)

    /** The user refuses the authorization: errCode -4. */
    fun deny(application: Application, request: AuthRequest = requireRequest(application)): ActivityController<out Activity> =
        answer(application, request, BaseResp.ErrCode.ERR_AUTH_DENIED, null)

    private fun requireRequest(application: Application) =
        takeRequest(application) ?: throw IllegalStateException("the app sent no SendAuth request to WeChat")

    /** Builds the intent WeChat sends back with its answer (not started). */
    fun responseIntent(application: Application, request: AuthRequest, errCode: Int, code: String?): Intent {
        val resp = SendAuth.Resp().apply {
            this.errCode = errCode
            this.code = code
            state = request.req.state
            transaction = request.req.transaction
            openId = request.req.openId
            lang = "zh_CN"
            country = "CN"
        }
        val bundle = Bundle()
        resp.toBundle(bundle)
        bundle.putString("wx_token_key", WX_TOKEN)
        val args = MMessageActV2.Args().apply {
            targetPkgName = request.appPackage
            targetClassName = request.req.options?.callbackClassName?.takeIf { it.isNotEmpty() }
            content = "weixin://sendresp?appid=${request.appId ?: ""}"
            this.bundle = bundle
            launchMode = 1
        }
        var sent: Intent? = null
        val wechat = object : ContextWrapper(application) {
            override fun getPackageName(): String = PACKAGE
            override fun startActivity(intent: Intent) {
                sent = intent
            }
        }
        check(MMessageActV2.send(wechat, args)) { "WeChat could not address ${request.appPackage}" }
        return sent!!
    }

    private fun answer(application: Application, request: AuthRequest, errCode: Int, code: String?): ActivityController<out Activity> {
        val intent = responseIntent(application, request, errCode, code)
        @Suppress("UNCHECKED_CAST")
        val cls = application.classLoader.loadClass(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** WeChat's signing certificate as the SDK checks it (WXApiImplComm.WX_APP_SIGNATURE). */
    private fun wechatCertificate(): String {
        val f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        f.isAccessible = true
        return f.get(null) as String
    }
}
