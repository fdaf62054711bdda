// Part of the stand-in for the Supabase server (see SupabaseStandIn.kt), for runs and tests:
// PostgREST's filter syntax as the app's postgrest-kt and realtime-kt calls send it, parsed and
// evaluated on rows kept as JSON objects. Operators: eq, neq, gt, like; logic: or=(...) with nested
// or(...)/and(...). Comparison follows SQL: a null or missing column matches no comparison.
package stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** An error the way PostgREST reports it: HTTP status, Postgres/PostgREST code, message. */
class PostgrestError(val status: Int, val code: String, override val message: String, val details: String? = null) :
    Exception(message)

sealed interface RowFilter {
    fun matches(row: JsonObject): Boolean
}

/** `column op value`, e.g. family_id=eq.F1 (REST) or family_id=eq.F1 (realtime). */
class Comparison(val column: String, val operator: String, val value: String) : RowFilter {
    override fun matches(row: JsonObject): Boolean = compare(row[column], operator, value)
}

class AnyOf(val filters: List<RowFilter>) : RowFilter {
    override fun matches(row: JsonObject) = filters.any { it.matches(row) }
}

class AllOf(val filters: List<RowFilter>) : RowFilter {
    override fun matches(row: JsonObject) = filters.all { it.matches(row) }
}

object PostgrestFilters {
    val OPERATORS = setOf("eq", "neq", "gt", "like")

    /** Query parameters that are not column filters. */
    private val RESERVED = setOf("select", "columns", "on_conflict", "order", "limit", "offset", "and", "or")

    /**
     * The filters of a REST request: every parameter that is not reserved is a column filter
     * (`col=op.value`, repeated parameters are ANDed); `or=(...)` and `and=(...)` are logic trees.
     * Reserved parameters the stand-in does not implement (order, limit, offset) are refused.
     */
    fun fromQuery(params: Map<String, List<String>>): AllOf {
        val filters = mutableListOf<RowFilter>()
        for ((name, values) in params) {
            for (v in values) {
                when (name) {
                    "select", "columns", "on_conflict" -> {}
                    "or" -> filters += AnyOf(parseList(unwrap(v)))
                    "and" -> filters += AllOf(parseList(unwrap(v)))
                    in RESERVED -> throw PostgrestError(400, "PGRST100", "\"$name\" is not supported by this stand-in")
                    else -> filters += parseOperation(name, v)
                }
            }
        }
        return AllOf(filters)
    }

    /** A realtime subscription filter, `column=op.value`. */
    fun fromRealtime(filter: String): RowFilter {
        val eq = filter.indexOf('=')
        if (eq <= 0) throw PostgrestError(400, "PGRST100", "invalid realtime filter \"$filter\"")
        return parseOperation(filter.substring(0, eq), filter.substring(eq + 1))
    }

    /** `op.value` for the given column. */
    private fun parseOperation(column: String, opValue: String): Comparison {
        val dot = opValue.indexOf('.')
        if (dot <= 0) throw PostgrestError(400, "PGRST100", "failed to parse filter ($opValue)")
        val op = opValue.substring(0, dot)
        if (op !in OPERATORS) throw PostgrestError(400, "PGRST100", "failed to parse filter ($opValue): operator \"$op\" is not supported")
        return Comparison(column, op, unquote(opValue.substring(dot + 1)))
    }

    private fun unwrap(v: String): String {
        val t = v.trim()
        if (!t.startsWith("(") || !t.endsWith(")")) throw PostgrestError(400, "PGRST100", "failed to parse logic tree ($v)")
        return t.substring(1, t.length - 1)
    }

    /** The comma-separated members of a logic tree: `col.op.value`, `or(...)`, `and(...)`. */
    private fun parseList(body: String): List<RowFilter> = splitTopLevel(body).map { item ->
        when {
            item.startsWith("or(") -> AnyOf(parseList(unwrap(item.substring(2))))
            item.startsWith("and(") -> AllOf(parseList(unwrap(item.substring(3))))
            else -> {
                val dot = item.indexOf('.')
                if (dot <= 0) throw PostgrestError(400, "PGRST100", "failed to parse logic tree ($item)")
                parseOperation(item.substring(0, dot), item.substring(dot + 1))
            }
        }
    }

    /** Splits on commas that are outside parentheses and double quotes. */
    private fun splitTopLevel(s: String): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        var quoted = false
        val cur = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\\' && quoted && i + 1 < s.length -> { cur.append(c).append(s[i + 1]); i++ }
                c == '"' -> { quoted = !quoted; cur.append(c) }
                quoted -> cur.append(c)
                c == '(' -> { depth++; cur.append(c) }
                c == ')' -> { depth--; cur.append(c) }
                c == ',' && depth == 0 -> { out += cur.toString().trim(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        if (quoted || depth != 0) throw PostgrestError(400, "PGRST100", "failed to parse logic tree ($s)")
        if (cur.isNotBlank()) out += cur.toString().trim()
        return out
    }

    private fun unquote(v: String): String =
        if (v.length >= 2 && v.startsWith("\"") && v.endsWith("\"")) v.substring(1, v.length - 1).replace("\\\"", "\"").replace("\\\\", "\\") else v
}

/**
 * Compares a stored JSON value with the literal from the filter, typed by the stored value as
 * Postgres would by the column type: numbers numerically, booleans as booleans, text as text.
 */
internal fun compare(cell: JsonElement?, op: String, literal: String): Boolean {
    if (cell == null || cell is JsonNull) return false
    if (op == "like") return likeRegex(literal).matches(if (cell is JsonPrimitive) cell.content else cell.toString())
    val c: Int = if (cell is JsonPrimitive) {
        when {
            cell.isString -> cell.content.compareTo(literal)
            cell.booleanOrNull != null -> {
                val b = when (literal.lowercase()) {
                    "true", "t", "1", "yes", "on" -> true
                    "false", "f", "0", "no", "off" -> false
                    else -> throw PostgrestError(400, "22P02", "invalid input syntax for type boolean: \"$literal\"")
                }
                cell.booleanOrNull!!.compareTo(b)
            }
            else -> {
                val n = literal.toBigDecimalOrNull()
                    ?: throw PostgrestError(400, "22P02", "invalid input syntax for type numeric: \"$literal\"")
                cell.content.toBigDecimal().compareTo(n)
            }
        }
    } else {
        cell.toString().compareTo(literal)
    }
    return when (op) {
        "eq" -> c == 0
        "neq" -> c != 0
        "gt" -> c > 0
        else -> throw PostgrestError(400, "PGRST100", "operator \"$op\" is not supported")
    }
}

/** A LIKE pattern as a regex: % (or PostgREST's *) is any run, _ one character, a backslash escapes the next. */
private fun likeRegex(pattern: String): Regex {
    val out = StringBuilder()
    var i = 0
    while (i < pattern.length) {
        val c = pattern[i]
        when {
            c == '\\' && i + 1 < pattern.length -> out.append(Regex.escape(pattern[++i].toString()))
            c == '%' || c == '*' -> out.append(".*")
            c == '_' -> out.append('.')
            else -> out.append(Regex.escape(c.toString()))
        }
        i++
    }
    return Regex(out.toString(), RegexOption.DOT_MATCHES_ALL)
}
