/*
 * Persists the port choice in the private SharedPreferences file server_settings under the key
 * port.
 */
package settings

import android.content.Context

/** The server's settings; a [port] of 0 picks one automatically. */
data class ServerSettings(val port: Int = 0) {
    companion object {
        private const val PREFS = "server_settings"

        /**
         * A missing value reads as 0, which means automatic.
         */
        fun load(context: Context) = ServerSettings(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("port", 0))

        fun save(context: Context, settings: ServerSettings) {
            // apply writes to disk asynchronously, but later reads in this process see the new
            // port at once.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("port", settings.port).apply()
        }
    }
}
