/*
 * Stand-in for the app's backend, which can't be had here: an HttpServer on 127.0.0.1 at a free
 * port serving what the app calls. It issues token pairs, renews a pair once for its refresh token
 * (retiring the old pair) and keeps jobs per workspace (X-Organization-ID). signIn and
 * expireTokens stand for what happens outside the app: a sign-in, and access tokens running out.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class Backend {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val live = mutableSetOf<String>()
    /** Each refresh token not yet used, with the access token of its pair. */
    private val refreshes = mutableMapOf<String, String>()
    private val jobs = mutableMapOf<String, MutableList<JSONObject>>()
    private var lastId = 0

    val url get() = "http://127.0.0.1:${server.address.port}/api/v1/"

    init {
        server.createContext("/api/v1/", ::handle)
        server.start()
    }

    @Synchronized
    fun signIn(username: String, firstName: String, lastName: String, workspace: Int): JSONObject =
        issue().put("selected_workspace", JSONObject().put("id", workspace)).put(
            "user",
            JSONObject().put("username", username).put("first_name", firstName).put("last_name", lastName),
        )

    @Synchronized
    fun expireTokens() = live.clear()

    fun stop() = server.stop(0)

    private fun issue(): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        live += access
        refreshes[refresh] = access
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val post = exchange.requestMethod == "POST"
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val workspace = jobs.getOrPut(exchange.requestHeaders.getFirst("X-Organization-ID").orEmpty()) { mutableListOf() }
        val (status, reply) = when {
            path == "auth/token/refresh/" && post -> refreshes.remove(body.optString("refresh_token"))
                ?.let { live -= it; 200 to ok(issue()) }
                ?: (401 to failure("توکن تازه‌سازی معتبر نیست."))
            path != "jobs/" -> 404 to failure("مسیر پیدا نشد.")
            token !in live -> 401 to failure("برای این کار باید وارد شوید.")
            post -> JSONObject().put("id", ++lastId).put("title", body.optString("title"))
                .also { workspace += it }.let { 201 to ok(it) }
            else -> 200 to ok(JSONArray(workspace)).put("meta", JSONObject().put("total", workspace.size))
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok(data: Any) = JSONObject().put("ok", true).put("data", data)

    private fun failure(message: String) =
        JSONObject().put("ok", false).put("error", JSONObject().put("message", message))
}
