/*
 * Drives the server's start/stop button through MainActivity and checks how the port is chosen and
 * released. With the automatic setting the server takes the default port 13276, or 13277 when
 * another socket holds 13276. A port typed in explicitly that is already taken leaves the server
 * stopped, with a BindException as the startup error.
 */
package api.provider.routes

import host.AppHost.Companion.waitUntil
import java.net.BindException
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerLifecycleTest : ServerTestBase() {
    /**
     * The wait also requires isStarting and isStopping to be false, so the next click starts from
     * a settled server and not only from a matching state value.
     */
    private fun pressStartStop(expected: ServerState) {
        activity.startStopButton.performClick()
        waitUntil { ServerManager.state.value == expected && !ServerManager.isStarting && !ServerManager.isStopping }
    }

    @Test
    fun startPicksSettingPortOrNextFreeOne() {
        insert("tasks", "name" to "Run")
        launch()
        assertEquals(13276, ServerManager.currentPort.value)
        pressStartStop(ServerState.NOT_RUNNING)
        ServerSocket(13276).use {
            // automatic port: 13276 is taken, so the next one is used
            pressStartStop(ServerState.RUNNING)
            assertEquals(13277, ServerManager.currentPort.value)
            assertEquals(listOf(1L), ids("/tasks"))
            pressStartStop(ServerState.NOT_RUNNING)
            // an explicit port that is taken is an error
            activity.portField.setText("13276")
            activity.startStopButton.performClick()
            waitUntil { ServerManager.startupError.value is BindException && !ServerManager.isStarting }
            assertEquals(ServerState.NOT_RUNNING, ServerManager.state.value)
            assertEquals(13276, ServerManager.currentPort.value)
        }
    }

    @Test
    fun stopFreesThePort() {
        launch()
        pressStartStop(ServerState.NOT_RUNNING)
        // Binding a new socket to the same port throws if the server still holds it, so this
        // passes only when stopping released the port.
        ServerSocket(ServerManager.currentPort.value).close()
    }
}
