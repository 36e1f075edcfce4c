/*
 * Each request goes through handle, which decodes the query into a map and picks a reply by path.
 * weather builds the forecast JSON from the data file, and weatherApi builds the other actions,
 * with their links built on the request's own Host header. Both send overloads write the status,
 * the length and the body. The port is bound when the object is created, so url can be read before
 * start, but nothing is answered until start runs.
 */
package com.vellatra.weather.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * A stand-in for the app's weather API server (Constants.Http_Web), which can't be reached here: a
 * plain JDK HTTP server on loopback. It answers what the app asks of WapAppApi.ashx and
 * WeatherAPI.ashx from stubs/weather-api.json, composing each reply for the asked city and today's
 * date, and serves the placeholder images (stubs/img) and pages its replies name.
 */
class WeatherApiServer(private val dir: File = File("stubs")) {
    private val data = JSONObject(File(dir, "weather-api.json").readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * The base URL for the app's weather.api.url setting.
     */
    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/weather/api/"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): WeatherApiServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val host = "http://" + exchange.requestHeaders.getFirst("Host")
        val query = HashMap<String, String>()
        exchange.requestURI.rawQuery?.split("&")?.forEach {
            val pair = it.split("=", limit = 2)
            query[URLDecoder.decode(pair[0], "UTF-8")] = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        val image = File(dir, "img/" + path.removePrefix("/img/"))
        when {
            path.endsWith("/WapAppApi.ashx") && query["action"] == "getweather" ->
                send(exchange, "application/json", weather(query["city"]).toString())
            path.endsWith("/WeatherAPI.ashx") -> send(exchange, "application/json", weatherApi(query["action"], host).toString())
            path.startsWith("/img/") && image.isFile -> send(exchange, "image/png", image.readBytes())
            path.startsWith("/page/") -> send(exchange, "text/html", "<html><body><h3>$path</h3></body></html>")
            path.endsWith(".ashx") -> send(exchange, "application/json", FAILED)
            else -> send(exchange, "text/plain", "not found", 404)
        }
    }

    private fun weather(city: String?): JSONObject {
        val name = city?.removeSuffix("市") ?: ""
        val source = data.getJSONObject("cities").optJSONObject(name) ?: return JSONObject(FAILED)
        val hourly = JSONArray()
        val time = Calendar.getInstance()
        time.set(Calendar.MINUTE, 0)
        time.set(Calendar.SECOND, 0)
        val temperatures = source.getJSONArray("hourly")
        for (i in 0 until temperatures.length()) {
            hourly.put(JSONObject().put("time", ISO.format(time.time)).put("temperature", temperatures.getString(i)))
            time.add(Calendar.HOUR_OF_DAY, 1)
        }
        // Each day is [code_day, code_night, high, low, wind_direction, wind_scale], from today on.
        val daily = JSONArray()
        val day = Calendar.getInstance()
        val days = source.getJSONArray("daily")
        for (i in 0 until days.length()) {
            val d = days.getJSONArray(i)
            daily.put(JSONObject().put("date", DATE.format(day.time)).put("code_day", d.getString(0))
                .put("code_night", d.getString(1)).put("high", d.getString(2)).put("low", d.getString(3))
                .put("wind_direction", d.getString(4)).put("wind_scale", d.getString(5)))
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        val stations = JSONArray()
        val sourceStations = source.getJSONArray("stations")
        for (i in 0 until sourceStations.length()) {
            val s = sourceStations.getJSONArray(i)
            stations.put(JSONObject().put("station", s.getString(0)).put("aqi", s.getString(1)).put("pm25", s.getString(2)))
        }
        val suggestion = JSONObject()
        val life = data.getJSONObject("life")
        for (key in life.keys()) {
            suggestion.put(key, JSONObject().put("brief", life.getJSONArray(key).getString(0))
                .put("details", life.getJSONArray(key).getString(1)))
        }
        val air = JSONObject().put("city", JSONObject().put("quality", source.getString("quality"))).put("stations", stations)
        val result = JSONObject()
            .put("weather_now", results(JSONObject().put("location", JSONObject().put("name", name)).put("now", source.getJSONObject("now"))))
            .put("air_now", results(JSONObject().put("air", air)))
            .put("life_suggestion", results(JSONObject().put("suggestion", suggestion)))
            .put("weather_hourly", results(JSONObject().put("hourly", hourly)))
            .put("weather_daily", results(JSONObject().put("daily", daily)))
        return JSONObject().put("success", true).put("data", result)
    }

    private fun weatherApi(action: String?, host: String): JSONObject {
        val reply = JSONObject().put("success", true)
        when (action) {
            "getcardstate" -> {
                val card = data.getJSONObject("card")
                reply.put("data", JSONObject().put("state", card.getString("state")).put("urlStr", "$host/page/" + card.getString("page")))
            }
            "getmodel" -> {
                val articles = JSONArray()
                val source = data.getJSONArray("articles")
                for (i in 0 until source.length()) {
                    val article = JSONObject(source.getJSONObject(i).toString())
                    article.put("imgurl", "$host/img/" + article.remove("img")).put("linkurl", "$host/page/" + article.remove("page"))
                    articles.put(article)
                }
                reply.put("data", articles)
            }
            "getindexbannerhejia" -> {
                val banners = JSONArray()
                val source = data.getJSONArray("banners")
                for (i in 0 until source.length()) {
                    val banner = source.getJSONObject(i)
                    banners.put(JSONObject().put("imgurl", "$host/img/" + banner.getString("img"))
                        .put("linkurl", "$host/page/" + banner.getString("page")))
                }
                reply.put("data", banners)
            }
            "getbgimg" -> reply.put("data", JSONObject().put("bgimg", "$host/img/bg.png"))
            "getstarapp" -> reply.put("data", JSONArray())
            else -> return JSONObject(FAILED)
        }
        return reply
    }

    private fun results(result: JSONObject): JSONObject {
        return JSONObject().put("results", JSONArray().put(result))
    }

    private fun send(exchange: HttpExchange, type: String, body: String, status: Int = 200) {
        send(exchange, "$type; charset=utf-8", body.toByteArray(), status)
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray, status: Int = 200) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private const val FAILED = "{\"success\":false}"
        private val ISO = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        private val DATE = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }
}
