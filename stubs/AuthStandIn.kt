// Stand-in for the app's sign-in server, for runs and tests: POST /functions/v1/wechat_auth (the
// URL in wxapi/WXEntryActivity.kt) and POST /api/wechat/auth (the URL in AuthManager.kt), both
// answering JSON envelopes {code, message, data} with data shaped as
// WXEntryActivity.WechatAuthResponse's AuthData (uuid, nickname, avatar, accessToken,
// refreshToken, unionid, openid, role).
//  - {"action":"login","code"}: the code (from the WeChat app stand-in, see WeChatCodes.kt) is
//    exchanged once for its WeChat account; the account's user is kept here (uuid, role). A user
//    met for the first time has no role (null); a user given a role by the run (addUser, or the
//    --user option of StandIns.kt) gets it back. When a user directory is attached (the Supabase
//    stand-in's "users" table, as StandIns does), the row whose openid is the user's gives the
//    uuid and role that the app stored at an earlier sign-in.
//  - {"action":"refresh","refreshToken"}: a known, unexpired refresh token is exchanged (once) for
//    new tokens and the user's data; otherwise code 40101.
//  - bad input (no JSON, no or unknown action, no code) gets code 40000 with a message.
// Replies are HTTP 200 with the code in the envelope. Access tokens are opaque and valid for
// [accessTtlMillis]; the feedback stand-in asks [userForAccessToken].
package stubs

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class AuthStandIn(
    private val accessTtlMillis: Long = 2 * 60 * 60 * 1000L,
    private val refreshTtlMillis: Long = 30L * 24 * 60 * 60 * 1000L,
) : StandIn() {

    /** A user of the app as this server keeps it. */
    class User(val openid: String, var uuid: String, var unionid: String, var nickname: String, var avatar: String, var role: String?)

    private class Token(val openid: String, val expiresAt: Long)

    companion object {
        const val LOGIN_PATH = "/functions/v1/wechat_auth"
        const val REFRESH_PATH = "/api/wechat/auth"
        const val ERR_BAD_REQUEST = 40000
        const val ERR_BAD_REFRESH_TOKEN = 40101
    }

    private val lock = Any()
    private val users = LinkedHashMap<String, User>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val random = SecureRandom()

    /**
     * Where the app keeps its users (openid -> uuid and role), read at each login; null: only the
     * users kept here count.
     */
    @Volatile
    var directory: ((openid: String) -> Pair<String, String?>?)? = null

    // ---- Kotlin side, for runs and tests ----

    /** Adds the user of a WeChat account, e.g. one that has a role already; for a known one, sets its role. */
    fun addUser(openid: String, role: String?, uuid: String = UUID.randomUUID().toString(), nickname: String = "微信用户", avatar: String = ""): User =
        synchronized(lock) {
            val u = users[openid]
            if (u == null) {
                User(openid, uuid, "u" + openid.removePrefix("o"), nickname, avatar, role).also { users[openid] = it }
            } else {
                u.role = role
                u
            }
        }

    fun user(openid: String): User? = synchronized(lock) { users[openid] }

    /** The user a valid (known, unexpired) access token belongs to, or null. */
    fun userForAccessToken(token: String?, now: Long = System.currentTimeMillis()): User? = synchronized(lock) {
        val t = accessTokens[token ?: return null] ?: return null
        if (t.expiresAt < now) null else users[t.openid]
    }

    // ---- HTTP ----

    override fun mount(application: Application) {
        application.routing {
            post(LOGIN_PATH) { handle(call) }
            post(REFRESH_PATH) { handle(call) }
        }
    }

    private suspend fun handle(call: ApplicationCall) {
        val req = try { standInJson.parseToJsonElement(call.receiveText()) as? JsonObject } catch (e: Exception) { null }
            ?: return call.respondJson(error(ERR_BAD_REQUEST, "请求体不是 JSON 对象"))
        fun str(k: String) = (req[k] as? JsonPrimitive)?.contentOrNull
        val reply = when (str("action")) {
            "login" -> login(str("code"))
            "refresh" -> refresh(str("refreshToken"))
            null -> error(ERR_BAD_REQUEST, "缺少 action")
            else -> error(ERR_BAD_REQUEST, "未知 action: ${str("action")}")
        }
        call.respondJson(reply)
    }

    private fun login(code: String?): JsonObject {
        if (code.isNullOrBlank()) return error(ERR_BAD_REQUEST, "缺少 code")
        val account = when (val r = WeChatCodes.exchange(code)) {
            is WeChatCodes.Exchange.Error -> return error(r.errcode, "微信授权失败: ${r.errmsg}")
            is WeChatCodes.Exchange.Ok -> r.user
        }
        val known = directory?.invoke(account.openid)
        synchronized(lock) {
            val user = users.getOrPut(account.openid) {
                User(account.openid, UUID.randomUUID().toString(), account.unionid, account.nickname, account.avatar, null)
            }
            user.unionid = account.unionid
            user.nickname = account.nickname
            user.avatar = account.avatar
            if (known != null) {
                user.uuid = known.first
                if (!known.second.isNullOrEmpty()) user.role = known.second
            }
            return success(user)
        }
    }

    private fun refresh(refreshToken: String?): JsonObject {
        if (refreshToken.isNullOrBlank()) return error(ERR_BAD_REQUEST, "缺少 refreshToken")
        synchronized(lock) {
            val t = refreshTokens.remove(refreshToken)
            val user = t?.takeIf { it.expiresAt >= System.currentTimeMillis() }?.let { users[it.openid] }
                ?: return error(ERR_BAD_REFRESH_TOKEN, "refreshToken 无效或已过期")
            return success(user)
        }
    }

    /** Issues a new token pair for [user] (call under lock) and wraps the user's data. */
    private fun success(user: User): JsonObject {
        val now = System.currentTimeMillis()
        val access = newToken()
        val refresh = newToken()
        accessTokens[access] = Token(user.openid, now + accessTtlMillis)
        refreshTokens[refresh] = Token(user.openid, now + refreshTtlMillis)
        return buildJsonObject {
            put("code", 0)
            put("message", "ok")
            putJsonObject("data") {
                put("uuid", user.uuid)
                put("nickname", user.nickname)
                put("avatar", user.avatar)
                put("accessToken", access)
                put("refreshToken", refresh)
                put("unionid", user.unionid)
                put("openid", user.openid)
                put("role", user.role)
            }
        }
    }

    private fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    private fun error(code: Int, message: String) = buildJsonObject {
        put("code", code)
        put("message", message)
        put("data", null as String?)
    }
}
