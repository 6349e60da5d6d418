package hu.drareto.myozekiandroid.services

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import hu.drareto.myozekiandroid.R
import hu.drareto.myozekiandroid.utils.NotificationIdManager
import hu.drareto.myozekiandroid.utils.ProductInfo
import hu.drareto.myozekiandroid.utils.ServerConfig
import hu.drareto.myozekiandroid.utils.UserInfo
import hu.drareto.myozekiandroid.utils.log.OzLog
import hu.drareto.myozekiandroid.utils.log.OzLogSourceApp
import hu.drareto.myozekiandroid.workers.NotificationDownloadWorker
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * UDP push client: pings the server so that it knows the device's address, and starts a
 * notification download on each datagram that the server sends.
 */
class NotificationDownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: DatagramSocket? = null

    override fun onBind(intent: Intent): IBinder = Binder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (socket == null) start()
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        socket?.close()
        OzLog.d(logSource, "UDP client stopped.")
        super.onDestroy()
    }

    private fun start() {
        val config = ServerConfig(applicationContext).getConfig()
        val userInfo = UserInfo(applicationContext)
        if (config == null || !config.udpClientEnabled || !userInfo.isLoggedIn()) {
            stopSelf()
            return
        }
        if (config.foregroundServiceEnabled) {
            val notification = Notification.Builder(this, getString(R.string.default_channel_id))
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Waiting for notifications")
                .setSmallIcon(R.drawable.ic_drareto)
                .build()
            startForeground(NotificationIdManager.from(this).getNextFreeId(), notification)
        }
        val socket = DatagramSocket().also { socket = it }
        val ping = "${userInfo.apiKeyHash};${ProductInfo(applicationContext).getDeviceId()}".toByteArray()
        OzLog.d(logSource, "UDP client started for ${config.udpServerAddress}:${config.udpServerPort}.")

        scope.launch {
            val address = InetSocketAddress(config.udpServerAddress, config.udpServerPort)
            while (isActive) {
                try {
                    socket.send(DatagramPacket(ping, ping.size, address))
                } catch (e: IOException) {
                    OzLog.w(logSource, "UDP ping failed. ${e.message}")
                }
                delay(config.udpPingInterval * 1000L)
            }
        }
        scope.launch {
            val buffer = ByteArray(512)
            try {
                while (isActive) {
                    socket.receive(DatagramPacket(buffer, buffer.size))
                    OzLog.d(logSource, "UDP datagram received.")
                    NotificationDownloadWorker.schedule(applicationContext)
                }
            } catch (e: IOException) {
                // The socket is closed when the service stops
            }
        }
    }

    companion object {
        private val logSource = OzLogSourceApp.addReference("NotificationDownloadService")
    }
}
