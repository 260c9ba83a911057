/*
 * Routes each request by its path segments. Posters get the PNG file, and /api/animes is filtered
 * by status and sorted by the order parameter. Manga paths return catalog entries merged with url,
 * favoured and userRate, and the remaining paths add or remove favourites and rates. page() slices
 * with a 1-based page, e.g. page 2 with limit 12 gives items 13 to 24. New rate ids come from the
 * increasing lastId, and dispatch is synchronized because it mutates rates, favourites and lastId.
 */
package org.cyvolor.shikiapp

import java.io.File
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stands in for the site's API, which can't be had here. Answers the app's endpoints from
 * stubs/catalog.json and keeps one user's rates and favourites in memory; sign-in is not rebuilt, so
 * requests carry no token. start() serves it on a free loopback port and points the app's api.url
 * setting at it.
 */
class Stubs : Dispatcher() {
    private val catalog = Json.parseToJsonElement(File("stubs/catalog.json").readText()).jsonObject
    val rates = mutableMapOf<Long, JsonObject>()
    val favourites = mutableSetOf<String>()
    private var lastId = 0L

    private fun JsonElement.string(key: String) = jsonObject[key]?.jsonPrimitive?.content
    private fun list(key: String) = catalog.getValue(key).jsonArray.map { it.jsonObject }
    private fun json(body: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun page(list: List<JsonElement>, request: RecordedRequest): MockResponse {
        val limit = request.requestUrl!!.queryParameter("limit")!!.toInt()
        return json(JsonArray(list.drop((request.requestUrl!!.queryParameter("page")!!.toInt() - 1) * limit).take(limit)))
    }

    fun start() = MockWebServer().apply {
        dispatcher = this@Stubs
        start(InetAddress.getLoopbackAddress(), 0)
        System.setProperty("api.url", url("/").toString())
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments
        val id = path.last()
        val manga = list("mangas").find { it.string("id") == path.getOrNull(2) }
        val notFound = MockResponse().setResponseCode(404)
        return when {
            path[0] == "posters" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(File("stubs/poster.png").readBytes()))
            path == listOf("api", "animes") -> {
                val animes = list("animes").filter { url.queryParameter("status")?.equals(it.string("status")) ?: true }
                page(when (url.queryParameter("order")) {
                    "popularity" -> animes.sortedByDescending { it.string("popularity")!!.toInt() }
                    "random" -> animes.shuffled()
                    else -> animes.sortedByDescending { it.string("airedOn") }
                }, request)
            }
            path[1] == "mangas" && manga == null -> notFound
            path[1] == "mangas" && path.size == 4 -> page(catalog.getValue("comments").jsonObject[path[2]]?.jsonArray.orEmpty(), request)
            path[1] == "mangas" -> json(JsonObject(manga!! + mapOf(
                "url" to JsonPrimitive(url.resolve("/mangas/$id").toString()),
                "favoured" to JsonPrimitive("MANGA/$id" in favourites || "RANOBE/$id" in favourites),
                "userRate" to (rates.values.find { it.string("targetId") == id && it.string("targetType") != "ANIME" } ?: JsonNull)
            )))
            path[1] == "favorites" -> {
                if (request.method == "POST") favourites += "${path[2]}/$id" else favourites -= "${path[2]}/$id"
                MockResponse()
            }
            path.size == 3 -> {
                val rate = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
                if (list(if (rate.string("targetType") == "ANIME") "animes" else "mangas").none { it.string("id") == rate.string("targetId") }) notFound
                else json(JsonObject(rate + ("id" to JsonPrimitive(++lastId))).also { rates[lastId] = it })
            }
            id.toLong() !in rates -> notFound
            request.method == "GET" -> json(rates.getValue(id.toLong()))
            request.method == "PATCH" -> json(JsonObject(Json.parseToJsonElement(request.body.readUtf8()).jsonObject + ("id" to JsonPrimitive(id.toLong()))).also { rates[id.toLong()] = it })
            else -> MockResponse().setResponseCode(204).also { rates -= id.toLong() }
        }
    }
}
