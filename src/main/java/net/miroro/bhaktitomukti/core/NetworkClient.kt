package net.miroro.bhaktitomukti.core

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Every request of the app goes through here: JSON over HttpURLConnection, off the main thread,
 * with the client id and DeviceInfo as headers. Failures throw [ApiException].
 */
object NetworkClient {
    @Volatile
    var clientId: String? = null

    private var cache: ResponseCache? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun bootstrap(context: Context) {
        AppSettingsStore.bootstrap(context)
        cache = ResponseCache(context)
    }

    // API_BASE is read at each call, so an adopted API root applies at once.
    private fun url(path: String) = AppConfig.API_BASE + "/" + path

    suspend fun get(path: String, cached: Boolean = false): String = withContext(Dispatchers.IO) {
        getAbsolute(url(path)).also { if (cached) cache?.write(path, it) }
    }

    fun cachedSnapshot(path: String): String? = cache?.readWithAge(path)?.first

    suspend fun post(path: String, body: JSONObject): String = rawPost(path, body.toString())

    suspend fun rawPost(path: String, body: String): String = withContext(Dispatchers.IO) {
        json(request("POST", url(path), body.toByteArray()))
    }

    /** Blocking; callers run it off the main thread. */
    fun getAbsolute(url: String): String = json(request("GET", url, null))

    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) { request("GET", url, null) }

    /** A POST whose result is not awaited and whose failure is ignored. */
    fun fireAndForget(path: String) {
        scope.launch { runCatching { rawPost(path, "{}") } }
    }

    private fun request(method: String, url: String, body: ByteArray?): ByteArray {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                clientId?.let { setRequestProperty("X-Client-Id", it) }
                setRequestProperty("X-App-Version", DeviceInfo.appVersion)
                setRequestProperty("X-OS", DeviceInfo.os)
                setRequestProperty("X-Time-Zone", DeviceInfo.timeZone)
                setRequestProperty("X-Country", DeviceInfo.country)
                setRequestProperty("X-Local-Time", DeviceInfo.localTime)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body) }
                }
            }
        } catch (e: IOException) {
            throw ApiException(ApiException.Kind.OFFLINE)
        }
        try {
            val status = conn.responseCode
            if (status >= 400) {
                val error = conn.errorStream?.use { String(it.readBytes()) }.orEmpty()
                throw ApiException(ApiException.Kind.SERVER, serverMessages(error))
            }
            return conn.inputStream.use { it.readBytes() }
        } catch (e: IOException) {
            throw ApiException(ApiException.Kind.OFFLINE)
        } finally {
            conn.disconnect()
        }
    }

    // The error body's "messages" array; none when the body is not such an object.
    private fun serverMessages(error: String): List<String> = try {
        val array = JSONObject(error).optJSONArray("messages")
        (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
    } catch (e: JSONException) {
        emptyList()
    }

    // An answer that is not JSON can't be read by any caller.
    private fun json(bytes: ByteArray): String {
        val text = String(bytes)
        if (text.isBlank()) return text
        val value = try {
            JSONTokener(text).nextValue()
        } catch (e: JSONException) {
            null
        }
        if (value !is JSONObject && value !is JSONArray) throw ApiException(ApiException.Kind.DECODING)
        return text
    }
}
