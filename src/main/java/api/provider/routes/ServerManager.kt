/*
 * Holds the single embedded HTTP server and its observable state. createEngine builds a CIO engine
 * on the current port with JSON content negotiation and all routes. restartWithPort calls it,
 * starts the engine without blocking and, when the port is taken, moves portFlow on by one and
 * retries. state, currentPort and startupError are flows that the UI combines into its status
 * text.
 */
package api.provider.routes

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.BindException
import java.net.ServerSocket
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

object ServerManager {
    val mutex = Mutex()
    val state = MutableStateFlow(ServerState.NOT_RUNNING)
    @Volatile var isStarting = false
    @Volatile var isStopping = false
    val startupError = MutableStateFlow<Throwable?>(null)
    @Volatile var engine: ApplicationEngine? = null
    /**
     * Port used when nothing else has set one, and the point the port search starts from.
     */
    val portFlow = MutableStateFlow(13276)
    val currentPort: StateFlow<Int> = portFlow
    val logger: Logger = Logger.getLogger("ServerManager")

    /**
     * Each GET path is registered with its position in this list as ProviderRouteHandler's
     * argument, so inserting or reordering entries changes the index that every later path
     * receives.
     */
    private val routes = listOf(
        "/items", "/items/list/{listId}", "/tasks_categories", "/achievement_categories", "/items_categories",
        "/skills", "/achievements", "/achievements/{id}", "/feelings", "/synthesis", "/synthesis/{id}",
        "/synthesis_recipes", "/synthesis_recipes/{id}", "/pomodoro_records", "/tasks", "/tasks/{id}", "/history"
    )

    fun createEngine(): ApplicationEngine {
        val port = currentPort.value
        // CIO reports a taken port only as a cancelled job, so probe it first for a BindException
        ServerSocket(port).close()
        return embeddedServer(CIO, port = port) {
            install(ContentNegotiation) { json() }
            routing {
                routes.forEachIndexed { index, path -> get(path, ProviderRouteHandler(index)) }
                // Upload and download create a fresh handler instance for each request.
                post("/upload") { MultipartUploadHandler().handle(call) }
                get("/download") { UrlDownloadHandler().handle(call) }
            }
        }
    }

    suspend fun restartWithPort() {
        while (true) {
            try {
                // The port probe inside createEngine throws BindException before anything is
                // assigned, so engine only ever holds an engine built after a successful probe.
                val newEngine = createEngine()
                engine = newEngine
                newEngine.start(wait = false)
                state.value = ServerState.RUNNING
                // A successful start clears any error left from an earlier attempt.
                startupError.value = null
                return
            } catch (e: BindException) {
                logger.info("Port ${currentPort.value} is taken, trying the next one")
                // Wraps from 65535 back to 1024; for example, a taken 13276 leads to a retry on
                // 13277.
                portFlow.value = if (currentPort.value >= 65535) 1024 else currentPort.value + 1
            }
        }
    }
}
