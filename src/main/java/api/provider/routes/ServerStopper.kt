/*
 * Stops the shared engine. The NOT_RUNNING and isStopping checks run under the mutex, then the
 * engine is shut down outside it, and an error is kept in startupError.
 */
package api.provider.routes

import java.util.logging.Level
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

class ServerStopper {
    suspend fun stop() {
        ServerManager.mutex.withLock {
            if (ServerManager.state.value == ServerState.NOT_RUNNING || ServerManager.isStopping) {
                ServerManager.logger.info("Server is already stopped or stopping")
                return
            }
            ServerManager.isStopping = true
        }

        try {
            // State drops to NOT_RUNNING before the engine stops, so a start that follows sees the
            // server as stopped at once.
            ServerManager.state.value = ServerState.NOT_RUNNING
            ServerManager.engine?.stop(1000, 2000)
            ServerManager.engine = null
            delay(500)
        } catch (e: Exception) {
            ServerManager.logger.log(Level.SEVERE, "Error stopping server", e)
            ServerManager.startupError.value = e
        } finally {
            ServerManager.isStopping = false
        }
    }
}
