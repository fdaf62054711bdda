// Shared by the stand-ins in this folder (Supabase, auth and feedback servers), for runs and tests:
// an HTTP server on 127.0.0.1 (ktor CIO) that hosts one or more stand-ins under their own paths.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.application.pluginOrNull
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** A stand-in that mounts its routes into an application; several can share one server. */
interface StandInPart {
    fun mount(application: Application)
}

/** Starts the parts on one port of [host]; port 0 picks a free one. */
class StandInServer(private val parts: List<StandInPart>, private val host: String = "127.0.0.1") {
    private var server: EmbeddedServer<*, *>? = null

    /** The bound port, or -1 when stopped. */
    var port: Int = -1
        private set

    val baseUrl: String get() = "http://$host:$port"

    @Synchronized
    fun start(port: Int = 0): Int {
        check(server == null) { "already started on ${this.port}" }
        val s = embeddedServer(CIO, port = port, host = host) {
            if (pluginOrNull(WebSockets) == null) install(WebSockets)
            parts.forEach { it.mount(this) }
        }
        s.start(wait = false)
        server = s
        this.port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this.port
    }

    @Synchronized
    fun stop() {
        server?.stop(100, 2000)
        server = null
        port = -1
    }
}

/** Base of a stand-in that can also run alone: start(port)/stop(). */
abstract class StandIn : StandInPart {
    private val own by lazy { StandInServer(listOf(this)) }

    /** Starts this stand-in alone on [port] (0: a free port) and returns the bound port. */
    fun start(port: Int = 0): Int = own.start(port)

    fun stop() = own.stop()

    /** http://127.0.0.1:PORT of the server started by [start]. */
    val baseUrl: String get() = own.baseUrl
}

internal val standInJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)
