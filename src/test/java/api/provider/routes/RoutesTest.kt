/*
 * Robolectric tests that insert provider rows, launch the server and check the JSON that each GET
 * route returns.
 */
package api.provider.routes

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutesTest : ServerTestBase() {
    /**
     * Reads the data array of a reply as JSON objects.
     */
    private fun rows(path: String) = get(path)["data"]!!.jsonArray.map { it.jsonObject }

    /**
     * Any primitive, number or string, is compared as its text.
     */
    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    @Test
    fun items() {
        for ((id, list) in listOf(3 to 1, 5 to 2, 7 to 1)) insert("items", "_ID" to id, "name" to "item$id", "categoryId" to list, "order" to id)
        launch()
        // Items come back in id order.
        assertEquals(listOf(3L, 5L, 7L), ids("/items"))
        // Repeated id parameters filter together, and the non-numeric x is ignored, leaving 3 and
        // 7.
        assertEquals(listOf(3L, 7L), ids("/items?id=3&id=x&id=7"))
        // The list path segment filters by categoryId, and only item 5 is in list 2.
        assertEquals(listOf(5L), ids("/items/list/2"))
        assertEquals("item5", rows("/items/list/2")[0].str("name"))
    }

    @Test
    fun categories() {
        insert("tasks_categories", "name" to "Work", "filter" to "f", "status" to 2)
        insert("achievement_categories", "name" to "Sport", "desc" to "d", "order" to 4)
        insert("items_categories", "name" to "Food", "isAsc" to 1)
        launch()
        assertEquals(listOf("Work", "f", "2"), rows("/tasks_categories")[0].let { listOf(it.str("name"), it.str("filter"), it.str("status")) })
        assertEquals(listOf("Sport", "d", "4"), rows("/achievement_categories")[0].let { listOf(it.str("name"), it.str("desc"), it.str("order")) })
        // The items category's status is expected to be "1" even though the insert gave none.
        assertEquals(listOf("Food", "1", "1"), rows("/items_categories")[0].let { listOf(it.str("name"), it.str("isAsc"), it.str("status")) })
    }

    @Test
    fun skills() {
        // Columns are inserted under provider names and read back as icon, color,
        // untilNextLevelExp and currentLevelExp.
        insert("skills", "name" to "Strength", "icon" to "arm", "color" to -16776961, "until_next_level_exp" to 40, "current_level_exp" to 60)
        launch()
        val skill = rows("/skills").single()
        assertEquals(listOf("Strength", "arm", "-16776961", "40", "60"),
            listOf("name", "icon", "color", "untilNextLevelExp", "currentLevelExp").map { skill.str(it) })
    }

    @Test
    fun achievementsAllAndOfOneCategory() {
        insert("achievements", "_ID" to 1, "name" to "First", "categoryId" to 1)
        insert("achievements", "_ID" to 2, "name" to "Second", "categoryId" to 2)
        launch()
        assertEquals(listOf(1L, 2L), ids("/achievements"))
        // The path id selects a category, and only achievement 2 has categoryId 2.
        assertEquals(listOf(2L), ids("/achievements/2"))
    }

    @Test
    fun feelingsArePaged() {
        for (i in 1..3) insert("feelings", "_ID" to i, "title" to "t$i")
        launch()
        // A non-numeric offset is ignored rather than rejected.
        assertEquals(listOf(1L, 2L, 3L), ids("/feelings?offset=x"))
        // Offset 1 skips the first row and limit 1 keeps one, leaving only id 2.
        assertEquals(listOf(2L), ids("/feelings?offset=1&limit=1"))
    }

    @Test
    fun synthesisAndRecipes() {
        for (i in 1..2) insert("synthesis", "_ID" to i, "name" to "s$i")
        for (i in 1..2) insert("synthesis_recipes", "_ID" to i, "synthesisId" to 2, "inputs" to "[1]")
        launch()
        assertEquals(listOf(1L, 2L), ids("/synthesis"))
        assertEquals(listOf(2L), ids("/synthesis/2"))
        assertEquals(listOf(1L, 2L), ids("/synthesis_recipes"))
        // The inputs come back as the stored raw string.
        assertEquals("[1]", rows("/synthesis_recipes/1").single().str("inputs"))
    }

    @Test
    fun pomodoroRecordsPagedInTimeRange() {
        insert("pomodoro_records", "_ID" to 1, "startTime" to 100, "endTime" to 200, "duration" to 100, "reward" to 1.5)
        insert("pomodoro_records", "_ID" to 2, "startTime" to 300, "endTime" to 400, "reward" to null)
        insert("pomodoro_records", "_ID" to 3, "startTime" to 500, "endTime" to 600)
        launch()
        // Records 2 and 3 lie within 300 to 600, while record 1 ends at 200 and is left out.
        assertEquals(listOf(2L, 3L), ids("/pomodoro_records?time_range_start=300&time_range_end=600"))
        // one end alone, equal or reversed ends apply no range
        assertEquals(listOf(1L, 2L, 3L), ids("/pomodoro_records?time_range_start=300"))
        assertEquals(listOf(1L, 2L, 3L), ids("/pomodoro_records?time_range_start=300&time_range_end=300"))
        // Paging works without a time range.
        assertEquals(listOf(2L), ids("/pomodoro_records?offset=1&limit=1"))
        // A null or missing reward reads as 0.0.
        assertEquals(listOf("1.5", "0.0", "0.0"), rows("/pomodoro_records").map { it.str("reward") })
        // Record 2 has no duration and reads as 0.
        assertEquals("0", rows("/pomodoro_records")[1].str("duration"))
    }

    @Test
    fun tasksAllAndById() {
        insert("tasks", "_ID" to 1, "_GID" to 9, "name" to "Run", "coin" to 5)
        insert("tasks", "_ID" to 2, "name" to "Read")
        launch()
        assertEquals(listOf(1L, 2L), ids("/tasks"))
        val task = rows("/tasks/1").single()
        // _GID 9 shows up as gid "9", and the numbers are compared as text.
        assertEquals(listOf("Run", "9", "5"), listOf(task.str("name"), task.str("gid"), task.str("coin")))
    }

    @Test
    fun historyPagedAndOfOneGroup() {
        for (i in 1..3) insert("history", "_ID" to i, "_GID" to (if (i == 2) 7 else 8), "name" to "h$i")
        launch()
        assertEquals(listOf(1L, 2L, 3L), ids("/history"))
        // Rows 1 and 3 have gid 8. Offset 1 skips row 1, leaving row 3 within the limit of 5.
        assertEquals(listOf(3L), ids("/history?offset=1&limit=5&gid=8"))
        // Only row 2 has gid 7.
        assertEquals(listOf(2L), ids("/history?gid=7"))
    }
}
