/*
 * Robolectric tests of how provider failures and sample data reach HTTP clients, using
 * ServerTestBase's helpers.
 */
package api.provider.routes

import host.AppHost
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorResponsesTest : ServerTestBase() {
    /**
     * Joins code and message, so a failure reads as "500 <message>".
     */
    private fun error(path: String) = get(path).let { it["code"]!!.jsonPrimitive.content + " " + it["message"]!!.jsonPrimitive.content }

    @Test
    fun missingTargetAppIsAnError() {
        launch()
        for (path in listOf("/tasks", "/skills", "/items?id=1", "/feelings")) {
            // Without an insert, each listed path, including one with a query string, answers 500
            // with ProviderException's default text.
            assertEquals(path, "500 content provider returned no cursor; is the target app installed?", error(path))
        }
    }

    @Test
    fun providerErrorRowIsAnError() {
        insert("feelings", "title" to "t")
        launch()
        // The provider's error row with code 400 is reported inside a 500 reply, with its code and
        // message embedded in the text.
        assertEquals("500 content provider error_code: 400, error_message: offset must not be negative", error("/feelings?offset=-1"))
        assertEquals("500 content provider error_code: 400, error_message: offset must not be negative", error("/history?offset=-2"))
    }

    @Test
    fun startCommandServesTheSampleRows() {
        AppHost.start()
        assertTrue(text("/tasks").contains("\"name\":\"Morning run\""))
        // Takes the first name value in list 1's data.
        assertEquals("Coffee", get("/items/list/1")["data"].toString().substringAfter("\"name\":\"").substringBefore('"'))
    }
}
