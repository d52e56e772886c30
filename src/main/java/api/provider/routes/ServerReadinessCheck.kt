package api.provider.routes

import java.net.InetSocketAddress
import java.net.Socket

object ServerReadinessCheck {
    fun check(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", ServerManager.currentPort.value), 1000) }
        true
    } catch (e: Exception) {
        false
    }
}
