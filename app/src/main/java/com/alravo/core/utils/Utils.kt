/*
 * Shared helpers for the core. JSON access returns defaults instead of failing on missing or
 * mistyped keys, and Gson parsing returns null instead of throwing. The file also holds the common
 * OkHttp client and the tracker-client builder, a daemon thread pool, a process-wide exception
 * sink, an HMAC hex digest, and the buffer guess used when the player gives none.
 */
package com.alravo.core.utils

import android.content.Context
import android.util.Log
import com.alravo.core.tracking.Tracker
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.Dns
import okhttp3.OkHttpClient
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AppUtils {
    fun getStackTrace(e: Throwable): String = Log.getStackTraceString(e)

    /** Not empty and not a text answer such as an error page. */
    fun isValidSegment(contentType: String, size: Int) = size > 0 && !contentType.startsWith("text/")

    /**
     * Returns null when the directory neither exists nor can be created.
     */
    fun getCacheDir(context: Context, name: String): File? = File(context.cacheDir, name).takeIf { it.isDirectory || it.mkdirs() }
}

class FixedThreadPool private constructor() {
    /**
     * Four daemon threads, all named "p2p-pool"; further tasks wait in the pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "p2p-pool").apply { isDaemon = true } }

    fun execute(r: Runnable) = pool.execute(r)

    companion object {
        val instance = FixedThreadPool()
    }
}

class EngineException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}

class GlobalInstance private constructor() {
    interface ExceptionListener {
        fun onTrackerException(e: EngineException)
    }

    var exceptionListener: ExceptionListener? = null

    fun report(e: EngineException) {
        // With no listener set, the report is dropped.
        exceptionListener?.onTrackerException(e)
    }

    companion object {
        private val instance = GlobalInstance()
        fun get() = instance
    }
}

object JsonUtils {
    /**
     * Null for a missing key, JSON null, an object or an array.
     */
    private fun prim(json: JsonObject?, key: String) = json?.get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

    fun getObject(json: JsonObject?, key: String): JsonObject =
        json?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    /**
     * A string such as "5" is not a number here, so it gives 0.
     */
    fun getInt(json: JsonObject?, key: String): Int = prim(json, key)?.takeIf { it.isNumber }?.asInt ?: 0
    /**
     * A primitive gives true only for boolean true or the text "true" in any case; for example, 1
     * gives false.
     */
    fun getBoolean(json: JsonObject?, key: String): Boolean = prim(json, key)?.asBoolean ?: false
    fun getString(json: JsonObject?, key: String): String? = prim(json, key)?.asString
    /**
     * False both for a missing key and for an explicit JSON null.
     */
    fun has(json: JsonObject?, key: String) = json?.get(key)?.isJsonNull == false
    fun getArray(json: JsonObject?, key: String): JsonArray? = json?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    fun toJson(obj: Any?): String? = GsonHelper.gson.toJson(obj)
}

object GsonHelper {
    val gson = Gson()

    /**
     * Malformed text, or JSON of the wrong shape, gives null.
     */
    fun <T> fromJson(json: String, cls: Class<T>): T? = try {
        gson.fromJson(json, cls)
    } catch (e: Exception) {
        null
    }

    /**
     * Elements that fail to convert are left out, so the list can be shorter than the array.
     */
    fun <T> fromJsonArray(array: JsonArray?, cls: Class<T>): List<T> = array?.mapNotNull { fromJson(it, cls) } ?: emptyList()

    private fun <T> fromJson(json: JsonElement, cls: Class<T>): T? = try {
        gson.fromJson(json, cls)
    } catch (e: Exception) {
        null
    }
}

fun JsonObject?.getString(key: String) = JsonUtils.getString(this, key)
fun JsonObject?.getInt(key: String) = JsonUtils.getInt(this, key)
fun JsonObject.getJsonObject(key: String) = JsonUtils.getObject(this, key)
/**
 * Text that does not parse to an object gives an empty object, so callers always get something to
 * query.
 */
fun String.parseJson(): JsonObject = GsonHelper.fromJson(this, JsonObject::class.java) ?: JsonObject()
fun Map<String, *>.toJsonObject(): JsonObject = GsonHelper.gson.toJsonTree(this).asJsonObject
fun Map<String, *>.toJsonString(): String? = GsonHelper.gson.toJson(this)

object HashUtils {
    /** Lower-case hex of HMAC-SHA256(key, data). */
    fun digest(key: ByteArray, data: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        // Each byte becomes two hex digits, so the 32-byte MAC gives 64 characters.
        return mac.doFinal(data).joinToString("") { "%02x".format(it) }
    }
}

object HttpClientBase {
    /**
     * Other clients derive from this one through newBuilder and share its connection pool and
     * threads.
     */
    val client = OkHttpClient()
}

enum class LogLevel(private val priority: Int) {
    VERBOSE(Log.VERBOSE);

    fun value() = priority
}

object TrackerClientBuilder {
    /** Names the app on each tracker request; altIp answers for the tracker host when DNS cannot. */
    fun create(token: String, pkg: String, platform: String, altIp: String?): OkHttpClient.Builder {
        // The three headers are set on every request and replace any of the same name.
        val builder = HttpClientBase.client.newBuilder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder().header("token", token).header("package", pkg).header("platform", platform).build()
            )
        }
        // The fallback applies only when system lookup throws UnknownHostException, and then any
        // host resolves to altIp.
        if (altIp != null) builder.dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = try {
                Dns.SYSTEM.lookup(hostname)
            } catch (e: UnknownHostException) {
                listOf(InetAddress.getByName(altIp))
            }
        })
        return builder
    }
}

/** Guesses the player's buffer in ms when the player does not tell: three segments, or 30 s. */
class BufferedPredictor private constructor() {
    /**
     * A segmentDuration of 6000 gives 18000; zero or less falls back to 30000.
     */
    fun predict(): Long = if (Tracker.segmentDuration > 0) Tracker.segmentDuration * 3 else 30000L

    companion object {
        private val instance = BufferedPredictor()
        fun get() = instance
    }
}
