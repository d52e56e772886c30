/*
 * Receives a multipart upload, writes its file part to the app's external cache, and opens that
 * file in one fixed app through an ACTION_VIEW intent. MultipartFieldCollector gets three setters
 * that fill the form value, file name and bytes as each part is read. Only the bytes decide
 * whether the call succeeds.
 */
package api.provider.routes

import android.content.Intent
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.reflect.typeInfo
import java.io.File
import response.ApiResponse
import util.AppContextHolder
import util.FileUris

class MultipartUploadHandler {
    suspend fun handle(call: ApplicationCall) {
        // A missing body throws the same conversion exception that a non-null receive would throw.
        val multipart = call.receiveNullable<MultiPartData>()
            ?: throw CannotTransformContentToTypeException(typeInfo<MultiPartData>().kotlinType!!)
        var formValue = ""
        var fileBytes: ByteArray? = null
        var originalFileName = ""

        multipart.forEachPart(MultipartFieldCollector(
            { formValue = it },
            { originalFileName = it },
            { fileBytes = it }
        ))

        if (fileBytes != null) {
            val cacheDir = AppContextHolder.context.externalCacheDir
            // Only the last path segment is kept, so a name such as "a/b.bak" becomes "temp_b.bak"
            // inside the cache directory.
            val baseName = File(originalFileName).name
            val tempFile = File(cacheDir, "temp_$baseName")
            tempFile.writeBytes(fileBytes!!)

            // Hand the saved file to the target app's backup screen
            val uri = FileUris.uriFor(tempFile)
            val backupIntent = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(uri, "application/octet-stream")
                // The receiving app can read the URI only with this grant.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Starting an activity from a context that is not an Activity requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage("net.sarasarasa.lifeup")
            }
            AppContextHolder.context.startActivity(backupIntent)

            call.respond<ApiResponse<String>>(ApiResponse.ok("File uploaded and BackupActivity launched"))
        } else {
            // A request with no file part is answered with code 500.
            call.respond(ApiResponse<String>(null, 500, "No file received"))
        }
    }
}
