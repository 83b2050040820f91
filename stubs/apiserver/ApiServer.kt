/*
 * Replacement for the radio's API server, which can't be had here. It serves the four calls of
 * ApiClient under /api/ from channels.json (isBest lists the featured ids) and settings.properties
 * beside it, and avatar.png under /avatars/; a system property apiserver.<key> overrides a setting,
 * so maintenance or ads off can be tried without editing anything. Run: see README.md; tests start
 * it in-process with start().
 */
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Properties

class ApiServer(private val port: Int, private val folder: File = File("stubs/apiserver")) {
    private val gson = Gson()
    private val data = JsonParser().parse(File(folder, "channels.json").readText()).asJsonObject
    private val channels = data.getAsJsonArray("channels").map { it.asJsonObject }
    private val featured = data.getAsJsonArray("isBest").map { it.asInt }.toSet()
    private val avatar = File(folder, "avatar.png").readBytes()
    private lateinit var server: HttpServer

    /** Starts serving on 127.0.0.1 and returns the port, which is a free one when port is 0. */
    fun start(): Int {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/") { exchange ->
            try {
                val (status, body) = handle(exchange)
                val bytes = gson.toJson(body).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } finally {
                exchange.close()
            }
        }
        // Every avatar that channels.json names is the one placeholder image beside it.
        server.createContext("/avatars/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, avatar.size.toLong())
            exchange.responseBody.use { it.write(avatar) }
        }
        server.start()
        return server.address.port
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/').split("/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val page = maxOf(query["page"]?.toIntOrNull() ?: 1, 1)
        return when {
            exchange.requestMethod == "GET" && path == listOf("channels") && query.containsKey("name") -> {
                val name = query.getValue("name").lowercase()
                val appId = query["app_id"]?.toIntOrNull() ?: APP_ID
                200 to page(channels.filter { it["appID"].asInt == appId && it["nom"].asString.lowercase().contains(name) }, page)
            }
            exchange.requestMethod == "GET" && path == listOf("channels") -> {
                val isBest = query["isBest"]?.toIntOrNull() ?: 0
                val appId = query["appId"]?.toIntOrNull() ?: APP_ID
                200 to page(channels.filter { it["appID"].asInt == appId && (isBest == 0 || it["id"].asInt in featured) }, page)
            }
            exchange.requestMethod == "GET" && path.size == 2 && path[0] == "applications" -> 200 to config(path[1])
            exchange.requestMethod == "POST" && path.size == 3 && path[0] == "channels" && path[2] == "like" -> {
                val channel = synchronized(this) {
                    channels.firstOrNull { it["id"].asString == path[1] }?.also {
                        it.addProperty("like_count", it["like_count"].asInt + 1)
                    }
                }
                if (channel == null) 404 to JsonObject() else 200 to JsonObject()
            }
            else -> 404 to JsonObject()
        }
    }

    private fun page(rows: List<JsonObject>, page: Int): JsonObject {
        val perPage = settings()("per_page").toInt()
        val lastPage = maxOf((rows.size + perPage - 1) / perPage, 1)
        val from = (page - 1) * perPage
        val list = JsonArray()
        val base = "http://127.0.0.1:${server.address.port}"
        synchronized(this) {
            // Avatars point at this server, on the port it really runs on.
            rows.drop(from).take(perPage).forEach {
                list.add(it.deepCopy().apply { addProperty("avatar", base + URI(get("avatar").asString).path) })
            }
        }
        val url = { number: Int -> "$base/api/channels?page=$number" }
        val model = JsonObject()
        model.addProperty("current_page", page)
        model.addProperty("first_page_url", url(1))
        model.addProperty("last_page_url", url(lastPage))
        model.addProperty("next_page_url", if (page < lastPage) url(page + 1) else null)
        model.addProperty("from", if (list.size() > 0) from + 1 else null)
        model.addProperty("last_page", lastPage)
        model.addProperty("per_page", perPage)
        model.addProperty("prev_page_url", if (page > 1) url(page - 1) else null)
        model.addProperty("to", if (list.size() > 0) from + list.size() else null)
        model.addProperty("total", rows.size)
        model.add("data", list)
        return JsonObject().apply { add("data", model) }
    }

    private fun config(id: String): Map<String, Any> {
        val setting = settings()
        return mapOf(
            "data" to mapOf(
                "id" to id.toInt(), "created_at" to CREATED_AT, "updated_at" to CREATED_AT,
                "name" to "Radio", "thumbnail" to "", "is_maintain" to setting("is_maintain"),
                "ads_rate" to setting("ads_rate"), "is_ads" to setting("is_ads"),
                "is_admob_ads" to setting("is_ads"), "country" to setting("country")
            )
        )
    }

    /** Reads settings.properties once for a request; a system property apiserver.<key> wins. */
    private fun settings(): (String) -> String {
        val settings = Properties()
        File(folder, "settings.properties").reader().use { settings.load(it) }
        return { key -> System.getProperty("apiserver.$key") ?: settings.getProperty(key) }
    }

    companion object {
        private const val APP_ID = 18
        private const val CREATED_AT = "2019-01-01 00:00:00"
    }
}

/** Serves on the port given as the first argument (8086 by default) until stopped. */
fun main(args: Array<String>) {
    val port = ApiServer(args.firstOrNull()?.toInt() ?: 8086).start()
    println("API server at http://127.0.0.1:$port/api/")
}
