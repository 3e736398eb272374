package com.fast.easy.videodownloader.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler

/**
 * Stand-in for the web services the app calls and that can't be reached here: the Dailymotion
 * API (trending videos) and its numbered fragments `frag(N)`, the sites' video files, Vimeo's
 * player config, the Twitter download service and Instagram's post JSON. A local HTTP server on
 * 127.0.0.1 computes every answer from a folder of media files: a file `<id>.mp4` or
 * `<id>_<quality>.mp4` is a video with that id, its title made from the id and its size from the
 * file (a tweet's `<id>.jpg` is answered as a photo). [install] maps the app's https addresses to
 * it (once per JVM), so the app keeps its own.
 */
class WebServices(private val folder: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    init {
        install()
        System.setProperty(PORT, server.address.port.toString())
    }

    /** False stands for a server that ignores Range headers and sends the whole file. */
    var ranges = true

    override fun close() = server.stop(0)

    private fun videos(id: String? = null) = (folder.listFiles() ?: emptyArray())
        .filter { it.name.endsWith(".mp4") && (id == null || idOf(it) == id) }.sortedBy { it.name }

    private fun idOf(file: File) = file.nameWithoutExtension.substringBefore('_')
    private fun titleOf(file: File) = idOf(file).replace('-', ' ').replaceFirstChar { it.uppercase() }
    private fun qualityOf(file: File) = file.nameWithoutExtension.substringAfter('_', "SD")

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestURI.path.removePrefix("/").substringBefore('/')
        val path = exchange.requestURI.path.removePrefix("/$host")
        val json = when {
            host == "api.dailymotion.com" && path == "/videos" -> JSONObject().put("list", JSONArray(videos().map {
                JSONObject().put("id", idOf(it)).put("title", titleOf(it))
                    .put("thumbnail_720_url", "https://s1.dmcdn.net/${idOf(it)}.jpg")
                    .put("url", "https://www.dailymotion.com/video/${idOf(it)}")
            }))
            host == "player.vimeo.com" && path.endsWith("/config") -> videos(path.split('/')[2]).takeIf { it.isNotEmpty() }?.let { files ->
                JSONObject().put("video", JSONObject().put("title", titleOf(files[0])).put("duration", 0)
                    .put("thumbs", JSONObject().put("640", "https://i.vimeocdn.com/${idOf(files[0])}.jpg")))
                    .put("request", JSONObject().put("files", JSONObject().put("progressive", JSONArray(files.map {
                        JSONObject().put("url", "https://vod.vimeocdn.com/${it.name}").put("quality", qualityOf(it))
                    }))))
            }
            host == "twittervideodownloaderpro.com" && exchange.requestMethod == "POST" -> {
                val id = URLDecoder.decode(exchange.requestBody.reader().readText().substringAfter("id="), "UTF-8")
                videos(id).takeIf { it.isNotEmpty() }?.let { files ->
                    JSONObject().put("state", "success").put("videos", JSONArray((files + listOfNotNull(File(folder, "$id.jpg").takeIf { it.isFile })).map {
                        JSONObject().put("type", if (it.extension == "jpg") "photo" else "video").put("url", "https://video.twimg.com/${it.name}")
                            .put("title", titleOf(it)).put("size", it.length()).put("quality", qualityOf(it))
                            .put("thumbnail", "https://pbs.twimg.com/${idOf(it)}.jpg").put("duration", 0)
                    }))
                }
            }
            host == "www.instagram.com" && path.startsWith("/p/") -> videos(path.split('/')[2]).firstOrNull()?.let {
                JSONObject().put("graphql", JSONObject().put("shortcode_media", JSONObject().put("is_video", true)
                    .put("shortcode", idOf(it)).put("video_url", "https://scontent.cdninstagram.com/${it.name}")
                    .put("display_url", "https://scontent.cdninstagram.com/${idOf(it)}.jpg")
                    .put("dimensions", JSONObject().put("height", qualityOf(it).filter(Char::isDigit).ifEmpty { "0" }.toInt()))
                    .put("video_duration", 0)))
            }
            else -> null
        }
        if (json != null) return send(exchange, 200, json.toString().toByteArray(), "application/json")
        // A post it has no video for is answered as the site answers a visitor not signed in.
        if (host == "www.instagram.com") return send(exchange, 200, "<html><body>Log in</body></html>".toByteArray(), "text/html")
        val fragment = Regex("frag\\((\\d+)\\)").find(path)?.groupValues?.get(1)?.toInt()
        val file = File(folder, path.split('/').lastOrNull { it.endsWith(".mp4") } ?: "")
        // An unknown file, or a fragment past the last, is refused as the real servers do.
        if (!file.isFile) return send(exchange, 404, "Not found".toByteArray(), "text/plain")
        val bytes = file.readBytes()
        if (fragment != null) {
            val start = (fragment - 1) * FRAGMENT_SIZE
            return if (start < bytes.size) {
                send(exchange, 200, bytes.copyOfRange(start, minOf(bytes.size, start + FRAGMENT_SIZE)), "video/mp2t")
            } else send(exchange, 404, "Not found".toByteArray(), "text/plain")
        }
        val from = exchange.requestHeaders.getFirst("Range")?.takeIf { ranges }?.let { Regex("bytes=(\\d+)-").find(it) }?.groupValues?.get(1)?.toInt()
        if (from == null) return send(exchange, 200, bytes, "video/mp4")
        exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        send(exchange, 206, bytes.copyOfRange(minOf(from, bytes.size), bytes.size), "video/mp4")
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        /** Bytes in each numbered fragment of a video. */
        const val FRAGMENT_SIZE = 16 * 1024
        private const val PORT = "webservices.port"

        /** Sends every https request of this JVM to the running stand-in, keeping host and path. */
        @Synchronized
        fun install() {
            if (System.getProperty(PORT) != null) return
            System.setProperty(PORT, "0")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), "/${u.host}${u.file}").openConnection()
                }
            }
        }
    }
}
