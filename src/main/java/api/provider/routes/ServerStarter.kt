/*
 * Starts the shared server engine in two phases. First it checks and sets ServerManager flags
 * under the mutex. Then it does the slow work outside the lock, while isStarting turns away any
 * second call. State moves NOT_RUNNING → STARTING → RUNNING, or back to NOT_RUNNING with
 * startupError set.
 */
package api.provider.routes

import settings.ServerSettings
import util.AppContextHolder
import java.net.BindException
import java.util.logging.Level
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ServerStarter {
    suspend fun start() {
        ServerManager.mutex.withLock {
            if (ServerManager.state.value != ServerState.NOT_RUNNING || ServerManager.isStarting) {
                ServerManager.logger.info("Server is already running or starting")
                return
            }
            ServerManager.isStarting = true
            ServerManager.startupError.value = null
            ServerManager.state.value = ServerState.STARTING
        }

        try {
            // A leftover engine is stopped and dropped before a new one binds the port.
            ServerManager.engine?.stop(1000, 2000)
            ServerManager.engine = null
            delay(500)

            // Fall back to the default port when none is configured
            val port = ServerSettings.load(AppContextHolder.context).port.let { if (it <= 0) 13276 else it }
            ServerManager.portFlow.value = port

            val engine = ServerManager.createEngine()
            ServerManager.engine = engine
            engine?.start(wait = false)

            // Poll readiness up to five more times; a final check decides the outcome
            var isServerRunning = withContext(Dispatchers.Default) { ServerReadinessCheck.check() }
            var retries = 0
            while (!isServerRunning && retries < 5) {
                delay(500)
                isServerRunning = withContext(Dispatchers.Default) { ServerReadinessCheck.check() }
                retries++
            }
            isServerRunning = withContext(Dispatchers.Default) { ServerReadinessCheck.check() }

            if (isServerRunning) {
                ServerManager.state.value = ServerState.RUNNING
            } else {
                throw Exception("Server failed to start after multiple retries")
            }
        } catch (e: Exception) {
            // Every failure, including a failed readiness check, ends here and leaves no engine
            // behind.
            ServerManager.logger.log(Level.SEVERE, "Failed to start server", e)
            ServerManager.startupError.value = e
            ServerManager.state.value = ServerState.NOT_RUNNING
            ServerManager.engine?.stop(1000, 2000)
            ServerManager.engine = null

            // With an automatic port, move on to the next one and restart
            if (e is BindException) {
                val currentSettings = ServerSettings.load(AppContextHolder.context)
                // The port is read from settings again, and only a stored 0 counts as automatic,
                // so a fixed port that is already taken is not retried.
                if (currentSettings.port == 0) {
                    ServerManager.portFlow.value = ServerManager.currentPort.value + 1
                    if (ServerManager.currentPort.value > 65535) ServerManager.portFlow.value = 1024
                    ServerManager.restartWithPort()
                }
            }
        } finally {
            // The flag clears only after a start attempt passed the mutex check, because the early
            // return happens before the try.
            ServerManager.isStarting = false
        }
    }
}
