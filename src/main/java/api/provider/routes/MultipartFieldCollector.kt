/*
 * Splits a multipart upload into callbacks: each form field's value goes to onFormValue, and each
 * file part reports its name and then its full bytes. It is used as a suspend function over
 * PartData, called once per part.
 */
package api.provider.routes

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider

class MultipartFieldCollector(
    private val onFormValue: (String) -> Unit,
    private val onFileName: (String) -> Unit,
    private val onFileBytes: (ByteArray) -> Unit,
) : suspend (PartData) -> Unit {
    override suspend fun invoke(part: PartData) {
        when (part) {
            is PartData.FormItem -> onFormValue(part.value)
            is PartData.FileItem -> {
                // A file part without an original name is reported as an empty string, so
                // onFileName always runs before onFileBytes.
                onFileName(part.originalFileName ?: "")
                // The whole file is read into memory; use closes the stream even when reading
                // fails.
                onFileBytes(part.streamProvider().use { it.readBytes() })
            }
            else -> {}
        }
        // Every part is disposed after handling, including the kinds that are ignored.
        part.dispose()
    }
}
