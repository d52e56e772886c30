/*
 * Takes a url query parameter and streams what UrlStreamWriter produces as the response body. A
 * missing or blank url gets an error response.
 */
package api.provider.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondOutputStream
import response.ApiResponse

class UrlDownloadHandler {
    suspend fun handle(call: ApplicationCall) {
        val urlString = call.parameters["url"]
        if (urlString.isNullOrBlank()) {
            call.respond<ApiResponse<String>>(ApiResponse.error(IllegalArgumentException("url is required")))
            return
        }

        ServerManager.logger.info("Got url: $urlString")

        call.respondOutputStream(producer = UrlStreamWriter(urlString))
    }
}
