/*
 * Checks the two file-transfer routes end to end over HTTP. An upload goes in as multipart form
 * data, and the bytes are then expected in the external cache under a fixed name. MainActivity
 * should start an ACTION_VIEW intent for the target app's package, and its content URI should read
 * back the same bytes. A post without a file part answers code 500, and so does the download route
 * when it gets no url parameter.
 */
package api.provider.routes

import android.content.Intent
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.CacheFileProvider

@RunWith(RobolectricTestRunner::class)
class TransferTest : ServerTestBase() {
    @Test
    fun uploadIsHandedToTheTargetApp() {
        launch()
        // The sent filename carries a ../ prefix, yet the bytes are expected at temp_backup.lfbak
        // inside the external cache dir. The newline appended after trimIndent ends the closing
        // boundary with CRLF once postMultipart converts it.
        val answer = postMultipart("/upload", """
            --BOUNDARY
            Content-Disposition: form-data; name="note"

            nightly
            --BOUNDARY
            Content-Disposition: form-data; name="file"; filename="../backup.lfbak"
            Content-Type: application/octet-stream

            backup-bytes
            --BOUNDARY--
            """.trimIndent() + "\n")
        assertEquals(200, answer["code"]!!.jsonPrimitive.content.toInt())
        val app = RuntimeEnvironment.getApplication()
        // the manifest declares this provider; Robolectric without an APK needs it registered
        Robolectric.setupContentProvider(CacheFileProvider::class.java, "${app.packageName}.files")
        assertEquals("backup-bytes", File(app.externalCacheDir, "temp_backup.lfbak").readText())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("net.sarasarasa.lifeup", intent.`package`)
        assertEquals("content", intent.data!!.scheme)
        assertArrayEquals("backup-bytes".toByteArray(), app.contentResolver.openInputStream(intent.data!!)!!.readBytes())

        // This body has only a text part and no file part, so the route must answer code 500 with
        // the message "No file received".
        val noFile = postMultipart("/upload", "--BOUNDARY\nContent-Disposition: form-data; name=\"note\"\n\nx\n--BOUNDARY--\n")
        assertEquals(listOf("500", "No file received"), listOf("code", "message").map { noFile[it]!!.jsonPrimitive.content })
    }

    @Test
    fun downloadProxiesTheUrl() {
        insert("tasks", "name" to "Run")
        launch()
        val port = ServerManager.currentPort.value
        // The download route fetches the given URL and returns its body, so proxying this same
        // server's /tasks must give exactly the text of a direct request.
        assertEquals(text("/tasks"), text("/download?url=http://127.0.0.1:$port/tasks"))
        assertEquals("500", get("/download")["code"]!!.jsonPrimitive.content)
    }
}
