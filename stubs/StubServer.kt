/*
 * Stand-in for the app's server, which can't be had here: a small working replacement that serves
 * the app init, the notification channel list, notification list and viewed endpoints, the FCM
 * token, location and log uploads and the web app's logout page over HTTP, and the UDP push side.
 * It keeps its users, channels, notifications and uploads in memory; tests and the start add to them.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import hu.drareto.myozekiandroid.workers.data.AppInitRequest
import hu.drareto.myozekiandroid.workers.data.AppInitResponse
import hu.drareto.myozekiandroid.workers.data.ErrorResponse
import hu.drareto.myozekiandroid.workers.data.FcmTokenUploadRequest
import hu.drareto.myozekiandroid.workers.data.GeolocationDataUploadRequest
import hu.drareto.myozekiandroid.workers.data.LogUploadRequest
import hu.drareto.myozekiandroid.workers.data.NotificationChannelEntry
import hu.drareto.myozekiandroid.workers.data.NotificationChannelListRequest
import hu.drareto.myozekiandroid.workers.data.NotificationChannelListResponse
import hu.drareto.myozekiandroid.workers.data.NotificationDownloadConfiguration
import hu.drareto.myozekiandroid.workers.data.NotificationEntry
import hu.drareto.myozekiandroid.workers.data.NotificationListRequest
import hu.drareto.myozekiandroid.workers.data.NotificationListResponse
import hu.drareto.myozekiandroid.workers.data.NotificationViewedRequest
import hu.drareto.myozekiandroid.workers.data.StatusResponse
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class StubServer(val port: Int = PORT) {
    class User(val apiKey: String) {
        val notifications = CopyOnWriteArrayList<NotificationEntry>()
        val viewed: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val fcmTokens = CopyOnWriteArrayList<String>()
        val locations = CopyOnWriteArrayList<GeolocationDataUploadRequest>()
        val logs = ConcurrentHashMap<String, String>()
        @Volatile var udpAddress: SocketAddress? = null
    }

    /** Delivery settings sent in the channel list's configuration. */
    data class Delivery(
        val udpClientEnabled: Boolean = false,
        val udpPingInterval: Int = 60,
        val fcmClientEnabled: Boolean = false,
        val httpPollingEnabled: Boolean = false,
        val httpPollingInterval: Int = 900,
        val foregroundServiceEnabled: Boolean = false,
        val googleServicesJson: String = ""
    )

    val users = ConcurrentHashMap<String, User>()
    val channels = CopyOnWriteArrayList<NotificationChannelEntry>()
    /** The Host header of each app init request, which tells the two config URLs apart. */
    val appInitHosts = CopyOnWriteArrayList<String>()
    val logouts = CopyOnWriteArrayList<String>()
    @Volatile var delivery = Delivery()
    @Volatile var configValidity = 3_600_000L
    /** When set, app init answers with this error code. */
    @Volatile var appInitError: Int? = null

    val baseUrl = "http://127.0.0.1:$port"
    private val json = Json { ignoreUnknownKeys = true }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))

    init {
        http.createContext("/appInit") { exchange -> post<AppInitRequest>(exchange) {
            appInitHosts.add(exchange.requestHeaders.getFirst("Host"))
            appInitError?.let { code -> return@post code to ErrorResponse(code, "App init refused.") }
            ok(AppInitResponse("$baseUrl/web", "$baseUrl/notification", System.currentTimeMillis() + configValidity))
        } }
        http.createContext("/notification/channelList") { post<NotificationChannelListRequest>(it) { request ->
            user(request.apiKeyHash) ?: return@post unknownUser()
            ok(NotificationChannelListResponse(configurationId(), configuration(), channels.toList()))
        } }
        http.createContext("/notification/list") { post<NotificationListRequest>(it) { request ->
            val user = user(request.apiKeyHash) ?: return@post unknownUser()
            val unviewed = user.notifications.filter { entry -> entry.id !in user.viewed }
            ok(NotificationListResponse(configurationId(), unviewed.map { entry -> entry.id },
                unviewed.filter { entry -> entry.id !in request.knownIds }))
        } }
        http.createContext("/notification/viewed") { post<NotificationViewedRequest>(it) { request ->
            val user = user(request.apiKeyHash) ?: return@post unknownUser()
            user.viewed.addAll(request.entries.map { entry -> entry.id })
            ok(StatusResponse(200, "${request.entries.size} marked viewed"))
        } }
        http.createContext("/notification/fcmToken") { post<FcmTokenUploadRequest>(it) { request ->
            val user = user(request.apiKeyHash) ?: return@post unknownUser()
            user.fcmTokens.add(request.deviceToken)
            ok(StatusResponse(200, "Token stored"))
        } }
        http.createContext("/notification/location") { post<GeolocationDataUploadRequest>(it) { request ->
            val user = user(request.apiKeyHash) ?: return@post unknownUser()
            user.locations.add(request)
            ok(StatusResponse(200, "Location stored"))
        } }
        http.createContext("/notification/log") { exchange -> answer(exchange) { receiveLog(exchange) } }
        http.createContext("/web/index.php") { exchange ->
            val query = exchange.requestURI.query ?: ""
            if (query.contains("owpn=page_authentication_logout")) logouts.add(exchange.requestHeaders.getFirst("Cookie") ?: "")
            val page = "<html><body>$query</body></html>".toByteArray()
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
    }

    fun start(): StubServer {
        http.start()
        Thread({ receivePings() }, "stub-udp").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        http.stop(0)
        udp.close()
    }

    fun addUser(apiKey: String): User = User(apiKey).also { users[hash(apiKey)] = it }

    /** Adds a notification for [user] and, when its device pinged, wakes it with a datagram. */
    fun addNotification(user: User, entry: NotificationEntry) {
        user.notifications.add(entry)
        val address = user.udpAddress ?: return
        val datagram = entry.id.toByteArray()
        udp.send(DatagramPacket(datagram, datagram.size, address))
    }

    /** The id changes whenever the channels or the delivery settings do. */
    fun configurationId() = (channels.toList().toString() + delivery).hashCode().toUInt().toString(16)

    private fun configuration() = delivery.let {
        NotificationDownloadConfiguration(
            "$baseUrl/notification/list", "$baseUrl/notification/channelList", "$baseUrl/notification/viewed",
            it.udpClientEnabled, "127.0.0.1", port, it.udpPingInterval, it.fcmClientEnabled,
            it.httpPollingEnabled, it.httpPollingInterval, it.foregroundServiceEnabled, it.googleServicesJson
        )
    }

    private fun user(apiKeyHash: String) = users[apiKeyHash]

    private fun unknownUser() = 401 to ErrorResponse(401, "Unknown user.")

    private inline fun <reified T> ok(body: T) = 200 to json.encodeToString(body)

    private inline fun <reified Request> post(exchange: HttpExchange, crossinline handle: (Request) -> Pair<Int, Any>) =
        answer(exchange) { handle(json.decodeFromString(exchange.requestBody.readBytes().decodeToString())) }

    /** Pings are "apiKeyHash;deviceId": the sender's address is where the user's datagrams go. */
    private fun receivePings() {
        val buffer = ByteArray(512)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                udp.receive(packet)
            } catch (_: Exception) {
                return
            }
            val apiKeyHash = String(packet.data, 0, packet.length).substringBefore(';')
            users[apiKeyHash]?.udpAddress = packet.socketAddress
        }
    }

    /** The app's multipart body: "--boundary" lines, part headers, a blank line, the part. */
    private fun receiveLog(exchange: HttpExchange): Pair<Int, Any> {
        val parts = exchange.requestBody.readBytes().decodeToString()
            .split("--boundary").drop(1).dropLast(1)
            .associate { part ->
                val (headers, content) = part.removePrefix("\r\n").split("\r\n\r\n", limit = 2)
                Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1] to content.removeSuffix("\r\n")
            }
        val request = json.decodeFromString<LogUploadRequest>(parts.getValue("request"))
        val user = user(request.apiKeyHash) ?: return unknownUser()
        user.logs[request.logSourceName] = parts.getValue("log")
        return ok(StatusResponse(200, "Log stored"))
    }

    private fun answer(exchange: HttpExchange, handle: () -> Pair<Int, Any>) {
        val (code, body) = try {
            handle()
        } catch (e: Exception) {
            400 to ErrorResponse(400, "Bad request: ${e.message}")
        }
        val bytes = (if (body is ErrorResponse) json.encodeToString(body) else body.toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The port that the app's URL strings name. */
        const val PORT = 18480

        fun hash(apiKey: String): String = MessageDigest.getInstance("SHA-256")
            .digest(apiKey.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
