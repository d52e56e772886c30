/*
 * Envelope for every JSON reply: the data plus a numeric code and a message.
 */
package response

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<out T>(val data: T?, val code: Int, val message: String?) {
    companion object {
        fun <T> ok(data: T): ApiResponse<T> = ApiResponse(data, 200, "success")

        /**
         * Same as ok.
         */
        fun <T> success(data: T): ApiResponse<T> = ok(data)

        /**
         * The code is always 500 and data is null; the message is the throwable's, which may be
         * null.
         */
        fun error(e: Throwable): ApiResponse<Nothing> = ApiResponse(null, 500, e.message)
    }
}
