/*
 * Sends JSON requests to the backend over HttpURLConnection, attaching the access token and
 * organization id read from Vault. request drives the flow: execute sends one call and returns the
 * parsed body, with its HTTP status stored under "_http_status". When an authenticated GET gets
 * 401, request refreshes the tokens once, saves them through Vault and repeats the call. Replies
 * that are not 2xx or lack ok=true become ApiFailure; otherwise request returns the "data" object.
 */
package ir.galvinia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The base address that ApiClient prefixes to each request path; the system property
 * galvinia.api.base, read on each use, points it elsewhere.
 */
internal val API_BASE get() = System.getProperty("galvinia.api.base", "https://api.service.example/api/v1/")

/**
 * Sends JSON requests to the backend, retrying a failed GET once after
 * refreshing the stored session tokens.
 */
class ApiClient(private val context: Context) {
    /**
     * Locking is per instance, so a token refresh cannot interleave with another call on the same
     * client, but separate ApiClient instances are not serialized.
     */
    @Synchronized
    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        withWorkspace: Boolean = true,
    ): JSONObject {
        // Blank when nothing is stored or decryption failed; then no Authorization header is sent
        // and a 401 is not retried.
        val access = Vault(context).read("access")
        var result = execute(path, method, body, access, withWorkspace)
        val status = result.optInt("_http_status")
        // Only GETs are retried, so a rejected POST is reported rather than sent a second time.
        if (status == 401 && method == "GET" && access.isNotBlank()) {
            val refresh = Vault(context).read("refresh")
            if (refresh.isBlank()) throw ApiFailure("نشست شما پایان یافته است؛ دوباره وارد شوید.", 401)
            // The refresh call carries no bearer or organization header, and its status is checked
            // here because it skips the ok/data checks below.
            val refreshed = execute(
                "auth/token/refresh/",
                "POST",
                JSONObject().put("refresh_token", refresh),
                null,
                false,
            )
            if (refreshed.optInt("_http_status") !in 200..299) {
                // Wipes every stored entry, so later calls go out signed out.
                Vault(context).clear()
                throw ApiFailure("نشست منقضی شده است؛ دوباره وارد شوید.", 401)
            }
            // A reply without a "data" object throws JSONException here, not ApiFailure; the retry
            // re-reads access from Vault.
            Vault(context).save(refreshed.getJSONObject("data"))
            result = execute(path, method, body, Vault(context).read("access"), withWorkspace)
        }
        val finalStatus = result.optInt("_http_status", 200)
        // A 2xx reply still fails unless ok is true: status 200 with ok missing throws
        // ApiFailure(…, 200).
        if (finalStatus !in 200..299 || !result.optBoolean("ok")) {
            // An error object without a message falls back to the top-level message, then the
            // fixed text.
            val message = result.optJSONObject("error")?.optString("message", null)
                ?: result.optString("message", "ارتباط با سرور انجام نشد.")
            throw ApiFailure(message, finalStatus)
        }
        return result.getJSONObject("data")
    }

    private fun execute(
        path: String,
        method: String,
        body: JSONObject?,
        access: String?,
        withWorkspace: Boolean,
    ): JSONObject {
        // Leading slashes are stripped, so "/jobs/" and "jobs/" both become API_BASE + "jobs/".
        val endpoint = URL(API_BASE + path.trimStart('/'))
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // 12 s is 12000 ms to connect; reads wait up to 18000 ms.
            connectTimeout = TimeUnit.SECONDS.toMillis(12).toInt()
            readTimeout = TimeUnit.SECONDS.toMillis(18).toInt()
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Client-Platform", "android")
            if (!access.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $access")
            if (withWorkspace) {
                Vault(context).read("organization").takeIf { it.isNotBlank() }
                    ?.let { setRequestProperty("X-Organization-ID", it) }
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // inputStream throws for statuses of 400 and above, so error bodies come from
            // errorStream; a null stream reads as "".
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val parsed = try {
                JSONObject(raw)
            } catch (e: Exception) {
                // An empty or non-JSON body has no ok field, so request reports a failure with the
                // real status.
                JSONObject().put("message", "پاسخ سرور قابل خواندن نیست.")
            }
            // List responses are wrapped so callers always receive an object under "data".
            if (parsed.opt("data") is JSONArray) {
                // For example, {"data":[a,b],"meta":m} becomes data =
                // {"items":[a,b],"pagination":m}.
                val wrapped = JSONObject().put("items", parsed.optJSONArray("data"))
                parsed.optJSONObject("meta")?.let { wrapped.put("pagination", it) }
                parsed.put("data", wrapped)
            }
            parsed.put("_http_status", code)
            return parsed
        } finally {
            // Runs even when writing or reading throws; those exceptions still leave request
            // unchanged.
            connection.disconnect()
        }
    }
}
