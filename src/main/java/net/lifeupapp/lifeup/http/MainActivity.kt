/*
 * Launcher screen of the HTTP bridge. onCreate registers the API objects and the application
 * context, builds the layout in code, starts watching the server flows and then starts the server.
 * The Start/Stop button chooses its action from ServerManager.state, and scan results come back
 * through onActivityResult.
 */
package net.lifeupapp.lifeup.http

import achievements.AchievementApi
import activityresult.LaunchResult
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import api.provider.routes.ServerManager
import api.provider.routes.ServerStarter
import api.provider.routes.ServerState
import api.provider.routes.ServerStopper
import app.dispatch.CallbackDispatcher
import di.ServiceLocator
import feelings.FeelingApi
import items.ItemApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import model.SynthesisApi
import net.lifeupapp.lifeup.http.qrcode.BarcodeScanningActivity
import pomodoro.PomodoroApi
import settings.ServerSettings
import skills.SkillApi
import tasks.TaskApi
import util.AppContextHolder

/** The start: runs the HTTP server at once and shows its state, with a port field, Start/Stop and the QR scanner. */
class MainActivity : Activity() {
    /**
     * IO-bound scope owned by this screen; SupervisorJob keeps one failed launch from cancelling
     * the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var statusView: TextView
    lateinit var portField: EditText
    lateinit var startStopButton: Button
    lateinit var scanButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = applicationContext
        // Set before anything else, because FileUris.uriFor reads this lateinit holder and would
        // throw if it were unset.
        AppContextHolder.context = app
        // Each API is registered under its own class, which is how ServiceLocator.get finds it; a
        // later onCreate replaces the earlier instances.
        ServiceLocator.register(ItemApi::class.java, ItemApi(app))
        ServiceLocator.register(TaskApi::class.java, TaskApi(app))
        ServiceLocator.register(AchievementApi::class.java, AchievementApi(app))
        ServiceLocator.register(SynthesisApi::class.java, SynthesisApi(app))
        ServiceLocator.register(SkillApi::class.java, SkillApi(app))
        ServiceLocator.register(FeelingApi::class.java, FeelingApi(app))
        ServiceLocator.register(PomodoroApi::class.java, PomodoroApi(app))

        statusView = TextView(this)
        portField = EditText(this)
        portField.hint = "Port (empty = automatic)"
        portField.inputType = InputType.TYPE_CLASS_NUMBER
        // A saved port of 0 means automatic, so in that case the field stays empty and shows its
        // hint.
        ServerSettings.load(this).port.takeIf { it > 0 }?.let { portField.setText(it.toString()) }
        startStopButton = Button(this)
        startStopButton.setOnClickListener { toggleServer() }
        scanButton = Button(this)
        scanButton.text = "Scan QR code"
        scanButton.setOnClickListener { startActivityForResult(Intent(this, BarcodeScanningActivity::class.java), SCAN_REQUEST) }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(statusView)
        layout.addView(portField)
        layout.addView(startStopButton)
        layout.addView(scanButton)
        setContentView(layout)

        scope.launch {
            // Any change to state, port or error rebuilds the text; for example, RUNNING on 13277
            // with no error shows "Server: RUNNING on port 13277".
            combine(ServerManager.state, ServerManager.currentPort, ServerManager.startupError) { state, port, error ->
                "Server: $state on port $port" + (error?.let { "\nError: ${it.message}" } ?: "")
            }.collect { text ->
                runOnUiThread {
                    statusView.text = text
                    // Reads the state directly, so the label is Start only when the server is
                    // NOT_RUNNING; STARTING and RUNNING both show Stop.
                    startStopButton.text = if (ServerManager.state.value == ServerState.NOT_RUNNING) "Start" else "Stop"
                }
            }
        }
        // The server starts as soon as the screen opens, without a tap.
        scope.launch { ServerStarter().start() }
    }

    private fun toggleServer() {
        if (ServerManager.state.value == ServerState.NOT_RUNNING) {
            // Empty or non-numeric text is saved as 0, the automatic setting, before the start is
            // launched.
            ServerSettings.save(this, ServerSettings(portField.text.toString().toIntOrNull() ?: 0))
            scope.launch { ServerStarter().start() }
        } else {
            scope.launch { ServerStopper().stop() }
        }
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only replies to the scan request are forwarded, wrapped as a LaunchResult.
        if (requestCode == SCAN_REQUEST) CallbackDispatcher(this, 0).onScanResult(LaunchResult(resultCode, data))
    }

    override fun onDestroy() {
        // Cancels every coroutine launched here, including the status collection, before super
        // runs.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val SCAN_REQUEST = 1
    }
}
