// Starts the stand-ins for the app's servers, for runs and tests: the Supabase server
// (SupabaseStandIn.kt), the sign-in server (AuthStandIn.kt) and the feedback server
// (FeedbackStandIn.kt), all on ONE port of 127.0.0.1, each under its own paths, since the app takes
// one base address for all of them (ServerConfig, prefs "ChildMoneyServer", key "base_url"):
//   /rest/v1/<table>, /realtime/v1/websocket, /functions/v1/wechat_auth, /api/wechat/auth,
//   /api/feedback (and /api/feedback/files/<name>).
// The sign-in server reads the Supabase stand-in's "users" table as its user directory.
//
//   main: [PORT | --port PORT] [--user OPENID=ROLE ...]   (default port 54321; 0: a free port)
//   e.g. mvn -q -o test-compile exec:java -Dexec.mainClass=stubs.StandInsKt -Dexec.classpathScope=test -Dexec.args="--port 54321 --user oParent=parent"
// prints the addresses and runs until it is killed. From a test: StandIns().apply { start() }.
package stubs

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.concurrent.CountDownLatch

class StandIns(
    val supabase: SupabaseStandIn = SupabaseStandIn(),
    val auth: AuthStandIn = AuthStandIn(),
    val feedback: FeedbackStandIn = FeedbackStandIn(auth),
) {
    private val server = StandInServer(listOf(supabase, auth, feedback))

    init {
        auth.directory = { openid ->
            supabase.rows("users")
                .firstOrNull { (it["openid"] as? JsonPrimitive)?.contentOrNull == openid }
                ?.let { row ->
                    (row["id"] as? JsonPrimitive)?.contentOrNull?.let { id -> id to (row["role"] as? JsonPrimitive)?.contentOrNull }
                }
        }
    }

    /** Starts all three on [port] (0: a free port); returns the bound port. */
    fun start(port: Int = 0): Int = server.start(port)

    fun stop() = server.stop()

    /** The one base address to give the app (ServerConfig). */
    val baseUrl: String get() = server.baseUrl
}

fun main(args: Array<String>) {
    var port = 54321
    val users = mutableListOf<Pair<String, String>>()
    var i = 0
    while (i < args.size) {
        when (val a = args[i]) {
            "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: usage("--port needs a number")
            "--user" -> {
                val spec = args.getOrNull(++i) ?: usage("--user needs OPENID=ROLE")
                val eq = spec.indexOf('=')
                if (eq <= 0 || eq == spec.length - 1) usage("--user needs OPENID=ROLE, not $spec")
                users += spec.substring(0, eq) to spec.substring(eq + 1)
            }
            else -> port = a.toIntOrNull() ?: usage("unknown argument $a")
        }
        i++
    }
    val standIns = StandIns()
    users.forEach { (openid, role) -> standIns.auth.addUser(openid, role) }
    standIns.start(port)
    val base = standIns.baseUrl
    println("Stand-ins on $base (the app's one server setting: ServerConfig base_url = $base)")
    println("  supabase  $base/rest/v1/<table>   ws://${base.removePrefix("http://")}/realtime/v1/websocket")
    println("  auth      $base${AuthStandIn.LOGIN_PATH}   $base${AuthStandIn.REFRESH_PATH}")
    println("  feedback  $base${FeedbackStandIn.PATH}")
    users.forEach { (openid, role) -> println("  user      $openid has role $role") }
    System.out.flush()
    val done = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { standIns.stop(); done.countDown() })
    done.await()
}

private fun usage(message: String): Nothing {
    System.err.println("$message\nusage: [PORT | --port PORT] [--user OPENID=ROLE ...]")
    kotlin.system.exitProcess(2)
}
