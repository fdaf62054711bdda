// Stand-in for the feedback server (FeedbackActivity.API_URL, path /api/feedback), for runs and
// tests. POST /api/feedback with "Authorization: Bearer <access token>" (a token the auth
// stand-in issued and that has not expired) and a JSON body:
//  - {"action":"userList","page","pageSize"}: the bearer's feedback, newest first, one page:
//    {code:0, data:{list:[{id, feedbackId, status, content, createdAt, images:[{fileID, cloudPath}],
//    reply}], total, page, pageSize}};
//  - {"action":"create","content","imageBase64List","nickname","avatar"}: stores the text and the
//    images (data: URLs or bare base64, each at most 2 MB) and answers code 0 with the new entry.
// A missing or invalid token gets code 40100, bad input code 40000 (HTTP 200, code in the
// envelope). Stored images are served at GET /api/feedback/files/<name> (their fileID), so the
// app's image views can load them. reply() answers an entry as the support staff would.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class FeedbackStandIn(private val auth: AuthStandIn) : StandIn() {

    class Image(val name: String, val mime: String, val bytes: ByteArray, val fileID: String, val cloudPath: String)

    class Entry(
        val id: String,
        val openid: String,
        val content: String,
        val images: List<Image>,
        val createdAt: String,
        val nickname: String?,
        val avatar: String?,
        val seq: Long,
    ) {
        @Volatile var reply: String? = null
        val status: String get() = if (reply == null) "pending" else "replied"
    }

    companion object {
        const val PATH = "/api/feedback"
        const val ERR_BAD_REQUEST = 40000
        const val ERR_UNAUTHORIZED = 40100
        const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }

    private val lock = Any()
    private val entries = mutableListOf<Entry>()
    private val files = HashMap<String, Image>()
    private val seq = AtomicLong()

    // ---- Kotlin side, for runs and tests ----

    fun entries(): List<Entry> = synchronized(lock) { entries.toList() }

    /** Answers an entry as the support staff; the next userList shows the reply. */
    fun reply(feedbackId: String, text: String): Boolean = synchronized(lock) {
        val e = entries.firstOrNull { it.id == feedbackId } ?: return false
        e.reply = text
        true
    }

    // ---- HTTP ----

    override fun mount(application: Application) {
        application.routing {
            post(PATH) { handle(call) }
            get("$PATH/files/{name}") {
                val img = synchronized(lock) { files[call.parameters["name"]] }
                if (img == null) call.respondBytes(ByteArray(0), status = HttpStatusCode.NotFound)
                else call.respondBytes(img.bytes, ContentType.parse(img.mime))
            }
        }
    }

    private suspend fun handle(call: ApplicationCall) {
        val token = call.request.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val user = auth.userForAccessToken(token)
            ?: return call.respondJson(error(ERR_UNAUTHORIZED, "登录已失效，请重新登录"))
        val req = try { standInJson.parseToJsonElement(call.receiveText()) as? JsonObject } catch (e: Exception) { null }
            ?: return call.respondJson(error(ERR_BAD_REQUEST, "请求体不是 JSON 对象"))
        val host = call.request.header("Host") ?: "127.0.0.1"
        val reply = when ((req["action"] as? JsonPrimitive)?.contentOrNull) {
            "userList" -> userList(user.openid, req)
            "create" -> create(user.openid, req, "http://$host")
            null -> error(ERR_BAD_REQUEST, "缺少 action")
            else -> error(ERR_BAD_REQUEST, "未知 action")
        }
        call.respondJson(reply)
    }

    private fun userList(openid: String, req: JsonObject): JsonObject {
        val page = req["page"]?.let { (it as? JsonPrimitive)?.intOrNull ?: return error(ERR_BAD_REQUEST, "page 无效") } ?: 1
        val pageSize = req["pageSize"]?.let { (it as? JsonPrimitive)?.intOrNull ?: return error(ERR_BAD_REQUEST, "pageSize 无效") } ?: 20
        if (page < 1 || pageSize !in 1..100) return error(ERR_BAD_REQUEST, "page 或 pageSize 超出范围")
        val mine = synchronized(lock) { entries.filter { it.openid == openid }.sortedByDescending { it.seq } }
        val slice = mine.drop((page - 1) * pageSize).take(pageSize)
        return buildJsonObject {
            put("code", 0)
            put("message", "ok")
            putJsonObject("data") {
                put("list", JsonArray(slice.map { toJson(it) }))
                put("total", mine.size)
                put("page", page)
                put("pageSize", pageSize)
            }
        }
    }

    private fun create(openid: String, req: JsonObject, base: String): JsonObject {
        val content = (req["content"] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
        val rawImages = when (val l = req["imageBase64List"]) {
            null -> emptyList()
            is JsonArray -> l.map { (it as? JsonPrimitive)?.contentOrNull ?: return error(ERR_BAD_REQUEST, "图片格式错误") }
            else -> return error(ERR_BAD_REQUEST, "imageBase64List 应为数组")
        }
        if (content.isEmpty() && rawImages.isEmpty()) return error(ERR_BAD_REQUEST, "内容和图片不能都为空")
        val id = UUID.randomUUID().toString().replace("-", "")
        val images = rawImages.mapIndexed { i, raw ->
            val (mime, data) = if (raw.startsWith("data:")) {
                val comma = raw.indexOf(',')
                val meta = if (comma > 0) raw.substring(5, comma) else return error(ERR_BAD_REQUEST, "图片格式错误")
                if (!meta.endsWith(";base64")) return error(ERR_BAD_REQUEST, "图片格式错误")
                meta.removeSuffix(";base64").ifEmpty { "image/jpeg" } to raw.substring(comma + 1)
            } else "image/jpeg" to raw
            if (!mime.startsWith("image/")) return error(ERR_BAD_REQUEST, "只能上传图片")
            val bytes = try { Base64.getMimeDecoder().decode(data) } catch (e: IllegalArgumentException) {
                return error(ERR_BAD_REQUEST, "图片格式错误")
            }
            if (bytes.isEmpty()) return error(ERR_BAD_REQUEST, "图片格式错误")
            if (bytes.size > MAX_IMAGE_BYTES) return error(ERR_BAD_REQUEST, "图片大小不能超过2MB")
            val ext = mime.removePrefix("image/").substringBefore('+').ifEmpty { "jpg" }
            val name = "${id}_$i.$ext"
            Image(name, mime, bytes, "$base$PATH/files/$name", "feedback/$openid/$name")
        }
        val entry = Entry(
            id, openid, content, images, TIME.format(Instant.now()),
            (req["nickname"] as? JsonPrimitive)?.contentOrNull, (req["avatar"] as? JsonPrimitive)?.contentOrNull,
            seq.incrementAndGet(),
        )
        synchronized(lock) {
            entries += entry
            images.forEach { files[it.name] = it }
        }
        return buildJsonObject {
            put("code", 0)
            put("message", "ok")
            put("data", toJson(entry))
        }
    }

    private fun toJson(e: Entry) = buildJsonObject {
        put("id", e.id)
        put("feedbackId", e.id)
        put("status", e.status)
        put("content", e.content)
        put("createdAt", e.createdAt)
        put("images", JsonArray(e.images.map { buildJsonObject { put("fileID", it.fileID); put("cloudPath", it.cloudPath) } }))
        put("reply", e.reply)
    }

    private fun error(code: Int, message: String) = buildJsonObject {
        put("code", code)
        put("message", message)
        put("data", null as String?)
    }
}
