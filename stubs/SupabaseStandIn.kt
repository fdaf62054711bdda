// Stand-in for the Supabase server (PostgREST and Realtime), for runs and tests. The app's
// supabase-kt 3.2.2 client (postgrest-kt, realtime-kt, ktor CIO) talks to it unchanged:
//  - REST under /rest/v1/<table>: GET select (select=*, or a column list) with eq, neq, gt and
//    or=(...) filters; POST insert/upsert (Prefer: resolution=merge-duplicates|ignore-duplicates,
//    return=minimal|representation, missing=default; columns=..., on_conflict=id); DELETE with
//    filters (e.g. ?id=eq.x). Rows are JSON objects kept in memory per table, keyed by "id".
//  - Realtime over the websocket /realtime/v1/websocket (Phoenix protocol, vsn 1.0.0): phx_join
//    with config.postgres_changes [{event, schema, table, filter}], heartbeat, phx_leave; the join
//    reply carries the postgres_changes with their ids, then every insert, update and delete made
//    through the REST side (or the Kotlin API below) goes out as a "postgres_changes" message to
//    each subscription whose schema (public), table, event and filter (e.g. family_id=eq.X) match.
//    Rows are kept whole, as with REPLICA IDENTITY FULL: old_record is the full old row (updates
//    and deletes), and a delete is matched against its old row.
// Every request needs an apikey (header or query parameter); when the stand-in is built with a
// key, it must be that key.
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

/**
 * Serves REST requests and a realtime websocket over in-memory tables. Each REST request passes
 * through rest for the key check and query parameters, then goes to select, insert or deleteRows,
 * and all writes funnel into write or remove under one lock. Each change becomes a Change that
 * publish queues on every open Session whose joined topics hold a matching Subscription, and each
 * websocket's writer coroutine sends that queue to its client in order. phx_join stores a topic's
 * subscriptions on the session, and only then do that topic's changes start to go out.
 */
class SupabaseStandIn(private val apiKey: String? = null) : StandIn() {

    private enum class Resolution { NONE, MERGE, IGNORE }

    /** One row change as realtime reports it. */
    private class Change(val table: String, val type: String, val record: JsonObject?, val old: JsonObject?) {
        val time: String = Instant.now().toString()
    }

    private class Subscription(
        val id: Long,
        val event: String,
        val schema: String,
        val table: String?,
        val filterText: String?,
        val filter: RowFilter?,
    ) {
        fun matches(c: Change): Boolean {
            // Tables here have no schema, so a subscription to any schema other than public gets
            // nothing, whereas Supabase Realtime also serves tables in other schemas.
            if (schema != "public") return false
            if (table != null && table != "*" && table != c.table) return false
            if (event != "*" && !event.equals(c.type, ignoreCase = true)) return false
            val row = (if (c.type == "DELETE") c.old else c.record) ?: return false
            return try { filter?.matches(row) ?: true } catch (e: PostgrestError) { false }
        }
    }

    /** One websocket; messages leave through [queue] in the order they were queued. */
    private class Session {
        val queue = Channel<String>(Channel.UNLIMITED)
        val topics = ConcurrentHashMap<String, List<Subscription>>()
    }

    private val lock = Any()
    private val tables = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val sessions = CopyOnWriteArraySet<Session>()
    private val nextSubscriptionId = AtomicLong(1)

    // ---- Kotlin side, for runs and tests (the same paths as the REST side, realtime included) ----

    /** The rows of [table], in insertion order. */
    fun rows(table: String): List<JsonObject> = synchronized(lock) { tables[table]?.values?.toList().orEmpty() }

    fun row(table: String, id: String): JsonObject? = synchronized(lock) { tables[table]?.get(id) }

    /** Upserts rows as POST with resolution=merge-duplicates does; returns the stored rows. */
    fun upsert(table: String, vararg rows: JsonObject): List<JsonObject> =
        write(table, rows.toList(), Resolution.MERGE, null, missingDefault = true)

    /** Deletes the row with this id as DELETE ?id=eq.<id> does; returns it, or null. */
    fun delete(table: String, id: String): JsonObject? =
        remove(table, AllOf(listOf(Comparison("id", "eq", id)))).firstOrNull()

    /** The number of open realtime websockets. */
    val realtimeConnections: Int get() = sessions.size

    // ---- HTTP ----

    override fun mount(application: Application) {
        application.routing {
            route("/rest/v1/{table}") {
                get { rest(call) { table, params -> select(call, table, params) } }
                post { rest(call) { table, params -> insert(call, table, params) } }
                delete { rest(call) { table, params -> deleteRows(call, table, params) } }
            }
            webSocket("/realtime/v1/websocket") {
                if (!keyOk(call.request.queryParameters["apikey"])) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid or missing apikey"))
                    return@webSocket
                }
                val session = Session()
                sessions += session
                val writer = launch { for (text in session.queue) outgoing.send(Frame.Text(text)) }
                try {
                    for (frame in incoming) {
                        if (frame !is Frame.Text) continue
                        val msg = try { standInJson.parseToJsonElement(frame.readText()) as? JsonObject } catch (e: Exception) { null }
                        if (msg != null) onRealtimeMessage(session, msg)
                    }
                } finally {
                    sessions -= session
                    session.queue.close()
                    writer.cancel()
                }
            }
        }
    }

    private fun keyOk(key: String?) = key != null && (apiKey == null || key == apiKey)

    private suspend fun rest(call: ApplicationCall, action: suspend (String, Map<String, List<String>>) -> Unit) {
        try {
            // The Authorization header is never read, so every request sees and may change every
            // row. On Supabase, the JWT's role and row-level security policies limit this.
            val key = call.request.headers["apikey"] ?: call.request.queryParameters["apikey"]
            if (key == null) throw PostgrestError(401, "PGRST301", "No API key found in request")
            if (!keyOk(key)) throw PostgrestError(401, "PGRST301", "Invalid API key")
            val params = call.request.queryParameters.entries()
                .filter { it.key != "apikey" }
                .associate { it.key to it.value }
            action(call.parameters["table"]!!, params)
        } catch (e: PostgrestError) {
            call.respondJson(
                buildJsonObject {
                    put("code", e.code)
                    put("details", e.details)
                    put("hint", null as String?)
                    put("message", e.message)
                },
                HttpStatusCode.fromValue(e.status),
            )
        }
    }

    private fun prefer(call: ApplicationCall): Set<String> =
        call.request.headers.getAll("Prefer").orEmpty().flatMap { it.split(',') }.map { it.trim() }.toSet()

    /** null: all columns. */
    private fun selectColumns(params: Map<String, List<String>>): List<String>? {
        val select = params["select"]?.firstOrNull() ?: return null
        val cols = select.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (cols.isEmpty() || "*" in cols) return null
        cols.firstOrNull { it.contains('(') || it.contains(':') }?.let {
            throw PostgrestError(400, "PGRST100", "select item \"$it\" (embedding, renaming, casting) is not supported by this stand-in")
        }
        return cols
    }

    private fun project(row: JsonObject, cols: List<String>?): JsonObject =
        if (cols == null) row else JsonObject(cols.associateWith { row[it] ?: JsonNull })

    private suspend fun select(call: ApplicationCall, table: String, params: Map<String, List<String>>) {
        val filter = PostgrestFilters.fromQuery(params)
        val cols = selectColumns(params)
        // A table that was never written reads as an empty list here, and the first write creates
        // it, whereas PostgREST answers a request for an unknown table with an error.
        val found = synchronized(lock) { tables[table]?.values?.filter { filter.matches(it) }.orEmpty() }
        call.response.header("Content-Range", if (found.isEmpty()) "*/*" else "0-${found.size - 1}/*")
        call.respondJson(JsonArray(found.map { project(it, cols) }))
    }

    private suspend fun insert(call: ApplicationCall, table: String, params: Map<String, List<String>>) {
        val body = try { standInJson.parseToJsonElement(call.receiveText()) } catch (e: Exception) {
            throw PostgrestError(400, "PGRST102", "Empty or invalid json")
        }
        val objects = when (body) {
            is JsonArray -> body.map { it as? JsonObject ?: throw PostgrestError(400, "PGRST102", "All array elements must be objects") }
            is JsonObject -> listOf(body)
            else -> throw PostgrestError(400, "PGRST102", "Empty or invalid json")
        }
        val prefer = prefer(call)
        val resolution = when {
            "resolution=merge-duplicates" in prefer -> Resolution.MERGE
            "resolution=ignore-duplicates" in prefer -> Resolution.IGNORE
            else -> Resolution.NONE
        }
        params["on_conflict"]?.firstOrNull()?.let { oc ->
            if (oc.split(',').map { it.trim().removeSurrounding("\"") } != listOf("id")) {
                throw PostgrestError(400, "42P10", "there is no unique or exclusion constraint matching the ON CONFLICT specification")
            }
        }
        val columns = params["columns"]?.firstOrNull()?.split(',')?.map { it.trim().removeSurrounding("\"") }?.filter { it.isNotEmpty() }
        val written = write(table, objects, resolution, columns, "missing=default" in prefer)
        if ("return=representation" in prefer) {
            call.respondJson(JsonArray(written.map { project(it, selectColumns(params)) }), HttpStatusCode.Created)
        } else {
            call.respondText("", status = HttpStatusCode.Created)
        }
    }

    private suspend fun deleteRows(call: ApplicationCall, table: String, params: Map<String, List<String>>) {
        val filter = PostgrestFilters.fromQuery(params)
        if (filter.filters.isEmpty()) throw PostgrestError(400, "21000", "DELETE requires a WHERE clause")
        val gone = remove(table, filter)
        if ("return=representation" in prefer(call)) {
            call.respondJson(JsonArray(gone.map { project(it, selectColumns(params)) }))
        } else {
            call.respondText("", status = HttpStatusCode.NoContent)
        }
    }

    // ---- the store; every change is published to realtime under the same lock, so in order ----

    /**
     * One INSERT ... ON CONFLICT (id) statement: all rows or none. The written columns are
     * [columns] (PostgREST's columns=) or the keys of the objects, which must then all match; a
     * column an object lacks is null, or left out with missing=default.
     */
    private fun write(
        table: String,
        objects: List<JsonObject>,
        resolution: Resolution,
        columns: List<String>?,
        missingDefault: Boolean,
    ): List<JsonObject> {
        if (objects.isEmpty()) return emptyList()
        val cols = columns ?: objects.first().keys.toList().also { keys ->
            if (objects.any { it.keys != keys.toSet() }) throw PostgrestError(400, "PGRST102", "All object keys must match")
        }
        synchronized(lock) {
            val rows = tables.getOrPut(table) { LinkedHashMap() }
            val seen = HashSet<String>()
            val planned = objects.map { obj ->
                val values = LinkedHashMap<String, JsonElement>()
                for (c in cols) {
                    val v = obj[c]
                    if (v != null) values[c] = v else if (!missingDefault) values[c] = JsonNull
                }
                val id = idOf(values) ?: throw PostgrestError(
                    400, "23502", "null value in column \"id\" of relation \"$table\" violates not-null constraint",
                )
                val duplicate = !seen.add(id)
                if (resolution == Resolution.MERGE && duplicate) {
                    throw PostgrestError(400, "21000", "ON CONFLICT DO UPDATE command cannot affect row a second time")
                }
                if (resolution == Resolution.NONE && (duplicate || rows.containsKey(id))) {
                    throw PostgrestError(409, "23505", "duplicate key value violates unique constraint \"${table}_pkey\"", "Key (id)=($id) already exists.")
                }
                id to values
            }
            val changes = mutableListOf<Change>()
            val written = mutableListOf<JsonObject>()
            for ((id, values) in planned) {
                val old = rows[id]
                if (old == null) {
                    val rec = JsonObject(values)
                    rows[id] = rec
                    written += rec
                    changes += Change(table, "INSERT", rec, null)
                } else if (resolution == Resolution.MERGE) {
                    val rec = JsonObject(old + values)
                    rows[id] = rec
                    written += rec
                    changes += Change(table, "UPDATE", rec, old)
                }
            }
            publish(changes)
            return written
        }
    }

    private fun remove(table: String, filter: RowFilter): List<JsonObject> = synchronized(lock) {
        val rows = tables[table] ?: return emptyList()
        val gone = rows.entries.filter { filter.matches(it.value) }
        gone.forEach { rows.remove(it.key) }
        publish(gone.map { Change(table, "DELETE", null, it.value) })
        gone.map { it.value }
    }

    private fun idOf(values: Map<String, JsonElement>): String? = (values["id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    // ---- realtime ----

    private fun publish(changes: List<Change>) {
        if (changes.isEmpty()) return
        for (session in sessions) {
            for (change in changes) {
                for ((topic, subs) in session.topics) {
                    val ids = subs.filter { it.matches(change) }.map { it.id }
                    if (ids.isNotEmpty()) session.queue.trySend(changeMessage(topic, ids, change).toString())
                }
            }
        }
    }

    private fun changeMessage(topic: String, ids: List<Long>, c: Change) = buildJsonObject {
        put("topic", topic)
        put("event", "postgres_changes")
        putJsonObject("payload") {
            put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
            putJsonObject("data") {
                put("schema", "public")
                put("table", c.table)
                put("commit_timestamp", c.time)
                put("type", c.type)
                put("columns", columnsOf(c.record ?: c.old!!))
                put("errors", JsonNull)
                c.record?.let { put("record", it) }
                c.old?.let { put("old_record", it) }
            }
        }
        put("ref", JsonNull)
    }

    /** Column names with a Postgres type read from the JSON value. */
    private fun columnsOf(row: JsonObject) = JsonArray(row.map { (name, v) ->
        val type = when {
            // Types are guessed from each stored value, so a null reads as text and a whole number
            // as int8. Supabase Realtime instead reports each column's declared type.
            v is JsonNull -> "text"
            v is JsonPrimitive && v.isString -> "text"
            v is JsonPrimitive && v.booleanOrNull != null -> "bool"
            v is JsonPrimitive && v.longOrNull != null -> "int8"
            v is JsonPrimitive -> "float8"
            else -> "jsonb"
        }
        buildJsonObject { put("name", name); put("type", type) }
    })

    private fun send(session: Session, topic: String, event: String, payload: JsonObject, ref: JsonElement?) {
        session.queue.trySend(buildJsonObject {
            put("topic", topic)
            put("event", event)
            put("payload", payload)
            put("ref", ref ?: JsonNull)
        }.toString())
    }

    private fun reply(session: Session, topic: String, ref: JsonElement?, status: String, response: JsonObject) =
        send(session, topic, "phx_reply", buildJsonObject { put("status", status); put("response", response) }, ref)

    private fun onRealtimeMessage(session: Session, msg: JsonObject) {
        val topic = (msg["topic"] as? JsonPrimitive)?.contentOrNull ?: return
        val event = (msg["event"] as? JsonPrimitive)?.contentOrNull ?: return
        val ref = msg["ref"]
        val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (event) {
            "heartbeat" -> reply(session, topic, ref, "ok", JsonObject(emptyMap()))
            "phx_join" -> join(session, topic, ref, payload)
            "phx_leave" -> {
                session.topics.remove(topic)
                reply(session, topic, ref, "ok", JsonObject(emptyMap()))
            }
            // A new user token for the channel: rows are not guarded per user here.
            "access_token" -> {}
            else -> if (ref != null && ref !is JsonNull) reply(session, topic, ref, "ok", JsonObject(emptyMap()))
        }
    }

    private fun join(session: Session, topic: String, ref: JsonElement?, payload: JsonObject) {
        val configs = (payload["config"] as? JsonObject)?.get("postgres_changes") as? JsonArray ?: JsonArray(emptyList())
        val subs = try {
            configs.map { c ->
                val o = c.jsonObject
                fun str(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
                val event = str("event") ?: throw PostgrestError(400, "PGRST100", "postgres_changes needs an event")
                if (event.uppercase() !in setOf("*", "INSERT", "UPDATE", "DELETE")) {
                    throw PostgrestError(400, "PGRST100", "unknown postgres_changes event \"$event\"")
                }
                val filterText = str("filter")
                Subscription(
                    nextSubscriptionId.getAndIncrement(), event, str("schema") ?: "public", str("table"),
                    filterText, filterText?.let { PostgrestFilters.fromRealtime(it) },
                )
            }
        } catch (e: Exception) {
            reply(session, topic, ref, "error", buildJsonObject { put("reason", "Invalid postgres_changes: ${e.message}") })
            return
        }
        synchronized(lock) {
            session.topics[topic] = subs
            reply(session, topic, ref, "ok", buildJsonObject {
                put("postgres_changes", JsonArray(subs.map { s ->
                    buildJsonObject {
                        put("event", s.event)
                        put("schema", s.schema)
                        s.table?.let { put("table", it) }
                        s.filterText?.let { put("filter", it) }
                        put("id", s.id)
                    }
                }))
            })
            if (subs.isNotEmpty()) {
                send(session, topic, "system", buildJsonObject {
                    put("channel", topic.removePrefix("realtime:"))
                    put("extension", "postgres_changes")
                    put("message", "Subscribed to PostgreSQL")
                    put("status", "ok")
                }, null)
            }
        }
    }
}
