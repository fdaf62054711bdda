// Part of the stand-in for the WeChat app (see WeChatStandIn.kt), for runs and tests: WeChat's
// server side of sign-in. The WeChat app stand-in issues an authorization code for its signed-in
// account; the auth server stand-in exchanges it (as a real backend does at WeChat's
// sns/oauth2/access_token) for that account's openid, unionid and profile. A code carries the
// account it stands for, so the two may run in different JVMs; it is valid for five minutes and
// can be exchanged once (WeChat's errcodes 40029 "invalid code" and 40163 "code been used").
package stubs

import kotlinx.serialization.Serializable
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.zip.CRC32

/** A WeChat account as sign-in shows it to an app. */
@Serializable
data class WeChatUser(
    val openid: String,
    val nickname: String = "微信用户",
    val avatar: String = "",
    val unionid: String = "u" + openid.removePrefix("o"),
) {
    companion object {
        private val random = SecureRandom()
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

        /** A new account with an openid of WeChat's shape (28 characters starting with "o"). */
        fun random(nickname: String = "微信用户"): WeChatUser =
            WeChatUser("o" + (1..27).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString(""), nickname)
    }
}

object WeChatCodes {
    const val VALID_MILLIS = 5 * 60 * 1000L
    const val ERR_INVALID_CODE = 40029
    const val ERR_CODE_USED = 40163

    @Serializable
    private class Grant(val user: WeChatUser, val issuedAt: Long, val nonce: String)

    sealed class Exchange {
        data class Ok(val user: WeChatUser) : Exchange()
        data class Error(val errcode: Int, val errmsg: String) : Exchange()
    }

    private val random = SecureRandom()
    private val used: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** A fresh authorization code for [user]. */
    fun issue(user: WeChatUser, now: Long = System.currentTimeMillis()): String {
        val nonce = ByteArray(9).also { random.nextBytes(it) }
        val json = standInJson.encodeToString(Grant.serializer(), Grant(user, now, Base64.getUrlEncoder().withoutPadding().encodeToString(nonce)))
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
        return body + "." + checksum(body)
    }

    /** Exchanges [code] once for the account it stands for. */
    fun exchange(code: String, now: Long = System.currentTimeMillis()): Exchange {
        val dot = code.lastIndexOf('.')
        if (dot <= 0 || checksum(code.substring(0, dot)) != code.substring(dot + 1)) {
            return Exchange.Error(ERR_INVALID_CODE, "invalid code")
        }
        val grant = try {
            standInJson.decodeFromString(Grant.serializer(), String(Base64.getUrlDecoder().decode(code.substring(0, dot)), Charsets.UTF_8))
        } catch (e: Exception) {
            return Exchange.Error(ERR_INVALID_CODE, "invalid code")
        }
        if (now - grant.issuedAt > VALID_MILLIS || now < grant.issuedAt - 60_000) {
            return Exchange.Error(ERR_INVALID_CODE, "invalid code, expired")
        }
        if (!used.add(code)) return Exchange.Error(ERR_CODE_USED, "code been used")
        return Exchange.Ok(grant.user)
    }

    private fun checksum(s: String): String = CRC32().apply { update(s.toByteArray(Charsets.UTF_8)) }.value.toString(16)
}
