/*
 * Shared base for the HTTP route tests. It registers the content provider under its authority,
 * seeds rows into it, launches MainActivity (which starts the server) and sends requests to the
 * local host on whatever port ServerManager reports. Every test stops the server afterwards, so
 * the next test can bind a port again.
 */
package api.provider.routes

import android.content.ContentValues
import android.net.Uri
import host.AppHost
import host.TargetAppProvider
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.lifeupapp.lifeup.http.MainActivity
import org.junit.After
import org.robolectric.Robolectric

/** Starts MainActivity against the provider stand-in and talks to its server over HTTP. */
abstract class ServerTestBase {
    lateinit var activity: MainActivity

    /**
     * Lazy, so the provider is registered once per test instance, on the first insert or other
     * use.
     */
    val provider: TargetAppProvider by lazy {
        Robolectric.setupContentProvider(TargetAppProvider::class.java, TargetAppProvider.AUTHORITY)
    }

    fun insert(path: String, vararg row: Pair<String, Any?>) {
        val values = ContentValues()
        // Every non-null value is stored in its string form, so 42 arrives as "42"; a null value
        // is stored with putNull.
        row.forEach { (key, value) -> if (value == null) values.putNull(key) else values.put(key, value.toString()) }
        provider.insert(Uri.parse("content://${TargetAppProvider.AUTHORITY}/$path"), values)
    }

    fun launch() {
        activity = AppHost.launch()
    }

    /**
     * The port is read at each call, so the URL follows the port the server actually took, for
     * example 13277 when 13276 was busy.
     */
    fun url(path: String) = URL("http://127.0.0.1:${ServerManager.currentPort.value}$path")

    fun text(path: String) = url(path).readText()

    fun get(path: String): JsonObject = Json.parseToJsonElement(text(path)).jsonObject

    /** The ids of the rows that [path] answers. */
    fun ids(path: String) = get(path)["data"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.long }

    fun postMultipart(path: String, body: String): JsonObject {
        val connection = url(path).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY")
        // Multipart bodies separate headers and parts with CRLF, so callers can write bodies with
        // plain newlines and this line converts them.
        connection.outputStream.use { it.write(body.replace("\n", "\r\n").toByteArray()) }
        return Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject
    }

    @After
    fun stopServer() = runBlocking { ServerStopper().stop() }
}
