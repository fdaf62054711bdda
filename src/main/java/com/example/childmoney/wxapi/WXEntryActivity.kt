/*
 * Receives the result of a WeChat sign-in from the WeChat SDK, trades its authorization code with
 * a server for a user profile, and routes the user onward. onCreate and onNewIntent hand the
 * incoming intent to the SDK, which calls back onResp. An OK auth result goes to loginWithServer,
 * which posts the code and passes a successful reply to handleLoginSuccess. That method writes the
 * tokens to the ChildMoneyPrefs file. It then either stores the owner through saveOwner, starts a
 * full sync and opens MainActivity, or, when no role is set, opens RoleSelectionActivity with the
 * profile as extras.
 */
package com.example.childmoney.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.example.childmoney.MainActivity
import com.example.childmoney.RoleSelectionActivity
import com.example.childmoney.ServerConfig
import com.example.childmoney.db.AppDatabase
import com.example.childmoney.db.UserEntity
import com.example.childmoney.sync.SupabaseManager
import com.google.gson.Gson
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set in onCreate; onNewIntent relies on it already being set.
     */
    private lateinit var api: IWXAPI

    companion object {
        private const val TAG = "WXLogin"
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
        private const val AUTH_URL = "https://auth.example/functions/v1/wechat_auth"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        // The handler passed below is this activity, so the SDK reports back through onReq and
        // onResp.
        api = WXAPIFactory.createWXAPI(this, APP_ID, false)
        try {
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            // A failure while handing over the intent closes the activity at once.
            Log.e(TAG, "handleIntent error", e)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the newest launch before the SDK reads it.
        setIntent(intent)
        Log.d(TAG, "onNewIntent")
        api.handleIntent(intent, this)
    }

    /**
     * Only logs; unlike the onResp paths, nothing here finishes the activity.
     */
    override fun onReq(req: BaseReq) {
        Log.d(TAG, "onReq: ${req.type}")
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "onResp: errCode=${resp.errCode}, type=${resp.type}")
        // Only auth responses are handled; any other response type closes the activity without a
        // message.
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            val authResp = resp as SendAuth.Resp
            // Every code other than OK and user cancel is reported with its number.
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // The one-time code is passed on as is, with no check for null or empty.
                    val code = authResp.code
                    Log.d(TAG, "WeChat Auth Success")
                    loginWithServer(code)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Log.w(TAG, "WeChat Auth Cancelled by user")
                    Toast.makeText(this, "登录取消", Toast.LENGTH_SHORT).show()
                    finish()
                }
                else -> {
                    Log.e(TAG, "WeChat Auth Failed: ${resp.errCode}")
                    Toast.makeText(this, "登录失败: ${resp.errCode}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        } else {
            finish()
        }
    }

    private fun loginWithServer(code: String) {
        Log.d(TAG, "Starting loginWithServer")
        // enqueue runs the call on OkHttp's background thread, so the callbacks below switch to
        // the UI thread for toasts and finish().
        val client = OkHttpClient()

        // Use GSON to build JSON
        val map = mapOf("action" to "login", "code" to code)
        // Example body: {"action":"login","code":"<code>"}, with keys in the map's insertion
        // order.
        val jsonString = Gson().toJson(map)
        Log.d(TAG, "Request payload prepared")

        val requestBody = jsonString.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(ServerConfig.url(this, AUTH_URL))
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Server request failed", e)
                runOnUiThread {
                    Toast.makeText(this@WXEntryActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body once and closes it; the status is checked only
                // after this read.
                val body = response.body?.string()
                Log.d(TAG, "Server response: code=${response.code}")
                
                // An HTTP error or missing body closes the activity with no toast, unlike the
                // business-error branch below.
                if (!response.isSuccessful || body == null) {
                    Log.e(TAG, "Server response unsuccessful or body null")
                    runOnUiThread { finish() }
                    return
                }

                try {
                    val responseWrapper = Gson().fromJson(body, WechatAuthResponse::class.java)
                    // Success needs both code 0 and non-null data. Example: {"code":0,"data":null}
                    // still takes the error branch, and a missing message shows as "null" in the
                    // toast.
                    if (responseWrapper.code == 0 && responseWrapper.data != null) {
                        Log.d(TAG, "Login successful, handling data")
                        // Still on OkHttp's thread here; handleLoginSuccess moves UI work to the
                        // main thread itself.
                        handleLoginSuccess(responseWrapper.data)
                    } else {
                        Log.e(TAG, "Login business error: ${responseWrapper.message}")
                        runOnUiThread {
                            Toast.makeText(this@WXEntryActivity, "登录失败: ${responseWrapper.message}", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                } catch (e: Exception) {
                    // Besides malformed JSON, this also catches anything thrown synchronously by
                    // handleLoginSuccess.
                    Log.e(TAG, "Response parse error", e)
                    runOnUiThread { finish() }
                }
            }
        })
    }

    private fun handleLoginSuccess(data: AuthData) {
        val role = data.role
        // A missing token is stored and passed on as an empty string rather than null.
        val token = data.accessToken ?: ""
        
        Log.d(TAG, "handleLoginSuccess: uuid=${data.uuid}, unionid=${data.unionid}, openid=${data.openid}, role=$role")

        // Same prefs file that saveOwner writes. A null refresh token or openid removes that key,
        // because putString with null acts as remove.
        val prefs = getSharedPreferences("ChildMoneyPrefs", MODE_PRIVATE)
        prefs.edit().apply {
            putString("access_token", token)
            putString("refresh_token", data.refreshToken)
            putString("wechat_openid", data.openid)
            apply()
        }

        // Both a null and an empty role count as no role and lead to role selection.
        if (!role.isNullOrEmpty()) {
            Log.d(TAG, "Role existing: $role, navigating to MainActivity")
            val uuid = data.uuid ?: ""
            val username = data.nickname ?: "微信用户"
            val avatarUrl = data.avatar ?: ""
            // The openid serves as both openid and family_id. A missing openid becomes "", and
            // that empty id is also what sync fetches.
            val familyId = data.openid ?: ""
            
            // The steps run in order: the owner row exists locally before fetchFullData is called,
            // and MainActivity opens only after that call returns.
            CoroutineScope(Dispatchers.IO).launch {
                saveOwner(uuid, username, avatarUrl, familyId, role)
                
                // Now start sync
                SupabaseManager.getInstance(this@WXEntryActivity).fetchFullData(familyId)
                
                runOnUiThread {
                    Toast.makeText(this@WXEntryActivity, "欢迎回来，$username", Toast.LENGTH_SHORT).show()
                    val intent = Intent(this@WXEntryActivity, MainActivity::class.java).apply {
                        // CLEAR_TOP removes any activities above an existing MainActivity in the
                        // task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                    finish()
                }
            }
        } else {
            Log.d(TAG, "No role assigned, navigating to RoleSelectionActivity")
            // No role yet, go to role selection
            runOnUiThread {
                val intent = Intent(this@WXEntryActivity, RoleSelectionActivity::class.java).apply {
                    putExtra("access_token", token)
                    putExtra("uuid", data.uuid)
                    putExtra("unionid", data.unionid)
                    putExtra("nickname", data.nickname)
                    putExtra("avatar", data.avatar)
                    putExtra("openid", data.openid)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Shape of the server reply that Gson fills. message, data and every AuthData field are
     * nullable, so absent JSON keys arrive as null.
     */
    data class WechatAuthResponse(val code: Int, val message: String?, val data: AuthData?)
    data class AuthData(
        val uuid: String?,
        val nickname: String?,
        val avatar: String?,
        val accessToken: String?,
        val refreshToken: String?,
        val unionid: String?,
        val openid: String?,
        val role: String?
    )
}

/**
 * Saves a signed-in owner who has a role: the profile prefs, and the user row in Room (inserted, or
 * updated if it exists), where the openid serves as both openid and family_id.
 */
internal suspend fun Context.saveOwner(uuid: String, username: String, avatarUrl: String, familyId: String, role: String) {
    // Update prefs for profile fields
    getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE).edit().apply {
        putString("parent_nickname", username)
        putString("parent_avatar", avatarUrl)
        putString("owner_user_id", uuid)
        putString("user_role", role)
        apply()
    }

    // Ensure the user record exists in local Room before triggering sync
    val db = AppDatabase.getDatabase(this)
    // Looked up by uuid, so a later login with the same uuid updates the existing row rather than
    // adding one.
    val existingUser = db.userDao().getUserById(uuid)
    if (existingUser == null) {
        // Arguments are positional and follow UserEntity's constructor order; familyId fills both
        // the openid and the family_id slots.
        val newUser = UserEntity(
            uuid,
            familyId,
            familyId,
            username,
            0,
            30,
            role = role
        )
        db.userDao().insert(newUser)
    } else {
        // Update if already exists
        db.userDao().update(existingUser.copy(
            openid = familyId,
            family_id = familyId,
            role = role,
            updated_at = System.currentTimeMillis()
        ))
    }
}
