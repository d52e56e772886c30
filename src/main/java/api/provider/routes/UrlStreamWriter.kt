/*
 * Streams the body fetched from a URL into a given output stream on the IO dispatcher; the output
 * stream is left open for the caller to close.
 */
package api.provider.routes

import java.io.OutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UrlStreamWriter(private val url: String) : suspend (OutputStream) -> Unit {
    override suspend fun invoke(out: OutputStream) {
        withContext(Dispatchers.IO) { URL(url).openStream().use { it.copyTo(out) } }
    }
}
