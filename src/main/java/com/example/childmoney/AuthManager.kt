/*
 * Exchanges the stored refresh token for new credentials by posting a JSON body with action
 * "refresh" to the auth endpoint. The outcome reaches the caller only through the callback. It
 * gets false when no refresh token is stored, on network failure, on a non-success HTTP status, on
 * an unparseable body, or when the response lacks code 0 with data. It gets true after the new
 * tokens and profile fields are saved to ChildMoneyPrefs.
 */
package com.example.childmoney

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

import com.example.childmoney.wxapi.WXEntryActivity

object AuthManager {
    private const val AUTH_URL = "https://childmoney-api.example/api/wechat/auth"
    /**
     * One client and one Gson instance are shared by every refresh call.
     */
    private val client = OkHttpClient()
    private val gson = Gson()

    fun refreshToken(context: Context, callback: (Boolean) -> Unit) {
        val prefs = context.getSharedPreferences("ChildMoneyPrefs", Context.MODE_PRIVATE)
        // With no refresh token, the callback fires synchronously on the caller's thread. Every
        // other path reports from OkHttp's background thread, so callers that touch views must
        // switch to the main thread.
        val refreshToken = prefs.getString("refresh_token", null) ?: run {
            callback(false)
            return
        }

        val jsonMap = mapOf("action" to "refresh", "refreshToken" to refreshToken)
        val jsonStr = gson.toJson(jsonMap)
        val body = jsonStr.toRequestBody("application/json; charset=utf-8".toMediaType())

        // The request goes to whatever ServerConfig.url returns for this context and AUTH_URL.
        val request = Request.Builder()
            .url(ServerConfig.url(context, AUTH_URL))
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("AuthManager", "Refresh token failed", e)
                callback(false)
            }

            override fun onResponse(call: Call, response: Response) {
                val resJson = response.body?.string()
                if (response.isSuccessful && resJson != null) {
                    try {
                        val res = gson.fromJson(resJson, WXEntryActivity.WechatAuthResponse::class.java)
                        // Success needs both code 0 and non-null data. The stored refresh token is
                        // overwritten with the returned one, and apply() updates the in-memory
                        // prefs before the callback runs.
                        if (res.code == 0 && res.data != null) {
                            prefs.edit()
                                .putString("access_token", res.data.accessToken)
                                .putString("refresh_token", res.data.refreshToken)
                                .putString("parent_nickname", res.data.nickname)
                                .putString("parent_avatar", res.data.avatar)
                                .apply()
                            callback(true)
                        } else {
                            callback(false)
                        }
                    } catch (e: Exception) {
                        Log.e("AuthManager", "Parse refresh response error", e)
                        callback(false)
                    }
                } else {
                    callback(false)
                }
            }
        })
    }
}
