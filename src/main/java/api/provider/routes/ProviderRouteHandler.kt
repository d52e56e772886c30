/*
 * Serves read-only HTTP endpoints from a single handler class whose constructor index picks which
 * endpoint an instance serves. Each endpoint builds a `Result` holding a list in one of two ways.
 * Some ask an API object taken from `ServiceLocator`, which already returns a `Result`. Others
 * query a content provider URI, check the cursor with `checkCursor`, walk it row by row into
 * response objects, and turn any thrown exception into `Result.failure`. Every endpoint then hands
 * its `Result` to the private `respond` extension, which sends either an `ApiResponse.success` or
 * an `ApiResponse.error`.
 */
package api.provider.routes

import achievementcategory.AchievementCategoryResponse
import achievements.AchievementApi
import achievements.AchievementCategoryEntity
import achievements.AchievementResponse
import android.database.Cursor
import android.net.Uri
import android.util.Log
import di.ServiceLocator
import errors.ProviderException
import feelings.FeelingApi
import feelings.FeelingResponse
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import itemcategory.ItemCategoryResponse
import items.ItemApi
import items.ItemResponse
import items.ProviderEntity
import java.util.logging.Level
import model.FeelingEntity
import model.ItemCategoryEntity
import model.SynthesisApi
import model.SynthesisResponse
import pomodoro.PomodoroApi
import pomodoro.PomodoroRecordResponse
import recipe.SynthesisRecipeResponse
import response.ApiResponse
import skills.SkillApi
import skills.SkillResponse
import taskcategory.TaskCategoryResponse
import tasks.TaskApi
import tasks.TaskCategoryEntity
import tasks.TaskEntity
import tasks.TaskResponse
import util.getIntCompat
import util.getLongCompat
import util.getStringCompat

/**
 * Implements the suspend function type Ktor uses for route handlers, so an instance can be passed
 * straight to a route; `routeIndex` is fixed at construction and is the only state, so one
 * instance always serves the same endpoint.
 */
class ProviderRouteHandler(
    private val routeIndex: Int,
) : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    /**
     * Ktor calls this for each request; the pipeline subject is `Unit` and is ignored.
     */
    override suspend fun invoke(
        pipelineContext: PipelineContext<Unit, ApplicationCall>,
        subject: Unit
    ) {
        // Indices 0 to 15 map to named endpoints, e.g. 7 runs `getAchievementCategory`; any other
        // value, including negatives or 16 and above, falls through to `getHistory`.
        when (routeIndex) {
            0 -> getItems(pipelineContext)
            1 -> getItemsByList(pipelineContext)
            2 -> getTaskCategories(pipelineContext)
            3 -> getAchievementCategories(pipelineContext)
            4 -> getItemCategories(pipelineContext)
            5 -> getSkills(pipelineContext)
            6 -> getAchievementCategoryList(pipelineContext)
            7 -> getAchievementCategory(pipelineContext)
            8 -> getFeelings(pipelineContext)
            9 -> getSynthesisList(pipelineContext)
            10 -> getSynthesis(pipelineContext)
            11 -> getSynthesisRecipes(pipelineContext)
            12 -> getSynthesisRecipe(pipelineContext)
            13 -> getPomodoroRecords(pipelineContext)
            14 -> getTasks(pipelineContext)
            15 -> getTask(pipelineContext)
            else -> getHistory(pipelineContext)
        }
    }

    // Sends the list on success; on failure optionally logs, then sends the error.
    private suspend inline fun <reified T> PipelineContext<Unit, ApplicationCall>.respond(
        result: Result<List<T>>,
        failureLogMessage: String? = null
    ) {
        // `onSuccess` only runs for a success, and `exceptionOrNull` is non-null only for a
        // failure, so exactly one response is sent per call.
        result.onSuccess { call.respond(ApiResponse.success(it)) }
        val exception = result.exceptionOrNull()
        if (exception != null) {
            if (failureLogMessage != null) {
                // The optional message lets callers add a warning log without changing the
                // response body, which still carries the exception through `ApiResponse.error`.
                ServerManager.logger.log(Level.WARNING, failureLogMessage, exception)
            }
            call.respond(ApiResponse.error(exception))
        }
    }

    // A missing cursor or a single row with error_code and error_message means the provider failed.
    private fun Cursor?.checkCursor(): Cursor {
        if (this == null) {
            throw ProviderException()
        }
        // Positions the cursor on its first row so that callers can loop on `isAfterLast`; on an
        // empty cursor `moveToFirst` fails and leaves the cursor after the last row, so the
        // callers' loops add nothing and return an empty list.
        this.moveToFirst()
        // All three conditions are needed: a genuine one-row result without both error columns
        // passes through untouched, while a one-row result with both columns is read as an error
        // report, e.g. a row with error_code 404 and a message yields "content provider
        // error_code: 404, error_message: …".
        if (this.count == 1 && this.getColumnIndex("error_code") != -1 && this.getColumnIndex("error_message") != -1) {
            throw ProviderException(
                "content provider error_code: ${this.getString(this.getColumnIndex("error_code"))}, error_message: ${
                    this.getString(
                        this.getColumnIndex("error_message")
                    )
                }"
            )
        }
        // The returned cursor is the same object, already on its first row, so callers must not
        // call `moveToFirst` again before reading.
        return this
    }

    private suspend fun getItems(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        // `getAll` returns null only when no `id` parameter is sent at all, which selects the API
        // path below; ids that fail to parse are dropped, so `?id=3&id=x&id=5` gives `[3, 5]`.
        val idList = pipelineContext.call.parameters.getAll("id")?.mapNotNull { it.toLongOrNull() }
        val result = if (idList != null) {
            val apiProvider = ServiceLocator.get(ItemApi::class.java)
            val list = mutableListOf<ItemResponse>()
            try {
                val uriBuilder =
                    StringBuilder("content://net.sarasarasa.lifeup.provider.api/items")
                // With ids `[3, 5]` the URI becomes `…/items?id=3&id=5`; if every id was
                // unparsable the list is empty and the bare items URI is queried with no filter.
                if (idList.isNotEmpty()) {
                    uriBuilder.append("?")
                    uriBuilder.append(idList.joinToString("&") { "id=$it" })
                }
                val cursor = apiProvider.context.contentResolver.query(
                    Uri.parse(uriBuilder.toString()),
                    null,
                    null,
                    null,
                    null
                )
                // `use` closes the cursor even when `checkCursor` throws; a null cursor reaches
                // `checkCursor` as null and becomes a `ProviderException`, caught below as a
                // failure.
                cursor.use {
                    val rows = it.checkCursor()
                    while (!rows.isAfterLast) {
                        // Each row is converted by `ProviderEntity.fromItemRow` and then
                        // `ItemResponse.from`; the cursor is advanced only after the row has been
                        // read.
                        list.add(ItemResponse.from(ProviderEntity.fromItemRow(rows)))
                        rows.moveToNext()
                    }
                }
                Result.success(list)
            } catch (e: Exception) {
                Result.failure(e)
            }
        } else {
            // Without any `id` parameter the provider is not queried here; the result comes from
            // `ItemApi.getItems(null)` as is.
            ServiceLocator.get(ItemApi::class.java).getItems(null)
        }
        pipelineContext.respond(result)
    }

    private suspend fun getItemsByList(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        // A missing or non-numeric `listId` becomes null and is passed on as null.
        val listId = pipelineContext.call.parameters["listId"]?.toLongOrNull()
        val result = ServiceLocator.get(ItemApi::class.java).getItems(listId)
        pipelineContext.respond(result)
    }

    /**
     * Reads every task category from the provider; the cursor columns map one-to-one onto
     * `TaskCategoryEntity` fields, with `_ID` as the id.
     */
    private suspend fun getTaskCategories(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val apiProvider = ServiceLocator.get(TaskApi::class.java)
        val result = try {
            val cursor = apiProvider.context.contentResolver.query(
                Uri.parse("content://net.sarasarasa.lifeup.provider.api/tasks_categories"),
                null,
                null,
                null,
                null
            )
            val list = mutableListOf<TaskCategoryResponse>()
            // The loop pattern is shared by all provider-backed endpoints: read the current row,
            // then `moveToNext`, stopping once the cursor is after the last row.
            cursor.use {
                val rows = it.checkCursor()
                while (!rows.isAfterLast) {
                    list.add(
                        TaskCategoryResponse.from(
                            TaskCategoryEntity(
                                id = rows.getLongCompat("_ID"),
                                name = rows.getStringCompat("name"),
                                isAsc = rows.getIntCompat("isAsc"),
                                sort = rows.getStringCompat("sort"),
                                filter = rows.getStringCompat("filter"),
                                order = rows.getIntCompat("order"),
                                status = rows.getIntCompat("status"),
                                type = rows.getIntCompat("type")
                            )
                        )
                    )
                    rows.moveToNext()
                }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
        pipelineContext.respond(result)
    }

    /**
     * Reads achievement categories from the provider; unlike task categories, the rows carry
     * `desc` and `icon` and have no `status` column.
     */
    private suspend fun getAchievementCategories(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val apiProvider = ServiceLocator.get(AchievementApi::class.java)
        val result = try {
            val cursor = apiProvider.context.contentResolver.query(
                Uri.parse("content://net.sarasarasa.lifeup.provider.api/achievement_categories"),
                null,
                null,
                null,
                null
            )
            val list = mutableListOf<AchievementCategoryResponse>()
            cursor.use {
                val rows = it.checkCursor()
                while (!rows.isAfterLast) {
                    list.add(
                        AchievementCategoryResponse.from(
                            AchievementCategoryEntity(
                                id = rows.getLongCompat("_ID"),
                                name = rows.getStringCompat("name"),
                                desc = rows.getStringCompat("desc"),
                                icon = rows.getStringCompat("icon"),
                                isAsc = rows.getIntCompat("isAsc"),
                                sort = rows.getStringCompat("sort"),
                                filter = rows.getStringCompat("filter"),
                                order = rows.getIntCompat("order"),
                                type = rows.getIntCompat("type")
                            )
                        )
                    )
                    rows.moveToNext()
                }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
        pipelineContext.respond(result)
    }

    /**
     * Reads item categories from the provider; `status` is not read from the cursor and is set to
     * 1 for every row.
     */
    private suspend fun getItemCategories(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val apiProvider = ServiceLocator.get(ItemApi::class.java)
        val result = try {
            val cursor = apiProvider.context.contentResolver.query(
                Uri.parse("content://net.sarasarasa.lifeup.provider.api/items_categories"),
                null,
                null,
                null,
                null
            )
            val list = mutableListOf<ItemCategoryResponse>()
            cursor.use {
                val rows = it.checkCursor()
                while (!rows.isAfterLast) {
                    list.add(
                        ItemCategoryResponse.from(
                            ItemCategoryEntity(
                                id = rows.getLongCompat("_ID"),
                                name = rows.getStringCompat("name"),
                                isAsc = rows.getIntCompat("isAsc"),
                                sort = rows.getStringCompat("sort"),
                                order = rows.getIntCompat("order"),
                                status = 1
                            )
                        )
                    )
                    rows.moveToNext()
                }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
        pipelineContext.respond(result)
    }

    /**
     * Builds skill responses through `ProviderEntity`, mapping the cursor's `icon` and `color`
     * columns onto `iconName` and `colorInt`, together with the level and experience columns.
     */
    private suspend fun getSkills(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val apiProvider = ServiceLocator.get(SkillApi::class.java)
        val result = try {
            val cursor = apiProvider.context.contentResolver.query(
                Uri.parse("content://net.sarasarasa.lifeup.provider.api/skills"),
                null,
                null,
                null,
                null
            )
            val list = mutableListOf<SkillResponse>()
            cursor.use {
                val rows = it.checkCursor()
                while (!rows.isAfterLast) {
                    list.add(
                        SkillResponse.from(
                            ProviderEntity(
                                id = rows.getLongCompat("_ID"),
                                name = rows.getStringCompat("name"),
                                desc = rows.getStringCompat("desc"),
                                iconName = rows.getStringCompat("icon"),
                                order = rows.getIntCompat("order"),
                                colorInt = rows.getIntCompat("color"),
                                exp = rows.getIntCompat("exp"),
                                level = rows.getIntCompat("level"),
                                untilNextLevelExp = rows.getIntCompat("until_next_level_exp"),
                                currentLevelExp = rows.getIntCompat("current_level_exp"),
                                type = rows.getIntCompat("type")
                            )
                        )
                    )
                    rows.moveToNext()
                }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
        pipelineContext.respond(result)
    }

    /**
     * Passing null to `getAchievements` requests the unfiltered list; the one-id variant below
     * uses the same call.
     */
    private suspend fun getAchievementCategoryList(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val result = ServiceLocator.get(AchievementApi::class.java).getAchievements(null)
        pipelineContext.respond(result)
    }

    private suspend fun getAchievementCategory(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        // A missing or non-numeric `id` becomes null, which gives the same call as the list
        // endpoint above.
        val result = ServiceLocator.get(AchievementApi::class.java).getAchievements(
            pipelineContext.call.parameters["id"]?.toLongOrNull()
        )
        pipelineContext.respond(result)
    }

    private suspend fun getFeelings(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        // `offset` defaults to 0 and `limit` to 100 when a value is absent or not an integer; both
        // are forwarded to the provider unchanged as query parameters, e.g. `?offset=20&limit=10`.
        val offset = pipelineContext.call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
        val limit = pipelineContext.call.request.queryParameters["limit"]?.toIntOrNull() ?: 100
        val apiProvider = ServiceLocator.get(FeelingApi::class.java)
        val list = mutableListOf<FeelingResponse>()
        val result = try {
            val uri = Uri.parse("content://net.sarasarasa.lifeup.provider.api/feelings")
                .buildUpon()
                .appendQueryParameter("offset", offset.toString())
                .appendQueryParameter("limit", limit.toString())
                .build()
            val cursor = apiProvider.context.contentResolver.query(uri, null, null, null, null)
            cursor.use {
                val rows = it.checkCursor()
                while (!rows.isAfterLast) {
                    list.add(
                        FeelingResponse.from(
                            FeelingEntity(
                                id = rows.getLongCompat("_ID"),
                                content = rows.getStringCompat("content"),
                                isFav = rows.getIntCompat("isFav"),
                                title = rows.getStringCompat("title"),
                                time = rows.getLongCompat("time"),
                                attachments = rows.getStringCompat("attachments"),
                                type = rows.getIntCompat("type")
                            )
                        )
                    )
                    rows.moveToNext()
                }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Only this endpoint, the pomodoro endpoint and `getSynthesisList` log failures; the rest
        // send errors without logging.
        pipelineContext.respond(
            result,
            "Failed to get feelings"
        )
    }

    private suspend fun getSynthesisList(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val result = ServiceLocator.get(SynthesisApi::class.java).getSynthesis(null)
        // Logs through Android `Log` at error level before responding; `respond` is then called
        // without a log message, so the failure is logged only here.
        result.exceptionOrNull()?.let { Log.e("LifeUp-Http", "Failed to get synthesis", it) }
        pipelineContext.respond(result)
    }

    private suspend fun getSynthesis(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        // An absent or unparsable `id` becomes null, which makes this call the same as
        // `getSynthesisList` except for the logging.
        val id = pipelineContext.call.parameters["id"]?.toLongOrNull()
        val result = ServiceLocator.get(SynthesisApi::class.java).getSynthesis(id)
        pipelineContext.respond(result)
    }

    private suspend fun getSynthesisRecipes(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val result = ServiceLocator.get(SynthesisApi::class.java).getSynthesisRecipes(null)
        pipelineContext.respond(result)
    }

    private suspend fun getSynthesisRecipe(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        // `getSynthesisRecipes` receives null for an absent or unparsable id, the same call
        // `getSynthesisRecipes` (the list endpoint) makes.
        val id = pipelineContext.call.parameters["id"]?.toLongOrNull()
        val result = ServiceLocator.get(SynthesisApi::class.java).getSynthesisRecipes(id)
        pipelineContext.respond(result)
    }

    private suspend fun getPomodoroRecords(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val offset = pipelineContext.call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
        val limit = pipelineContext.call.request.queryParameters["limit"]?.toIntOrNull() ?: 100
        // Either end of the time range may be missing or unparsable; such a value becomes null,
        // and the range is then dropped by the check below.
        val timeRangeStart = pipelineContext.call.request.queryParameters["time_range_start"]?.toLongOrNull()
        val timeRangeEnd = pipelineContext.call.request.queryParameters["time_range_end"]?.toLongOrNull()
        val apiProvider = ServiceLocator.get(PomodoroApi::class.java)
        val list = mutableListOf<PomodoroRecordResponse>()
        val result = try {
            val uriBuilder = Uri.parse("content://net.sarasarasa.lifeup.provider.api/pomodoro_records")
                .buildUpon()
                .appendQueryParameter("offset", offset.toString())
                .appendQueryParameter("limit", limit.toString())
            // The time range is only passed on when both ends are given and in order.
            if (timeRangeStart != null && timeRangeEnd != null && timeRangeStart < timeRangeEnd) {
                uriBuilder.appendQueryParameter("time_range_start", timeRangeStart.toString())
                uriBuilder.appendQueryParameter("time_range_end", timeRangeEnd.toString())
            }
            val uri = uriBuilder.build()
            val cursor = apiProvider.context.contentResolver.query(uri, null, null, null, null)
            cursor.use {
                val rows = it.checkCursor()
                while (!rows.isAfterLast) {
                    val id = rows.getLongCompat("_ID")
                    val startTime = rows.getLongCompat("startTime")
                    val endTime = rows.getLongCompat("endTime")
                    val duration = rows.getLongCompat("duration")
                    // `reward` is read by index so that a missing column (index -1) or a SQL NULL
                    // both become null instead of raising an error.
                    val rewardIndex = rows.getColumnIndex("reward")
                    val reward = if (rewardIndex == -1 || rows.isNull(rewardIndex)) {
                        null
                    } else {
                        rows.getDouble(rewardIndex)
                    }
                    // Null `duration` and `reward` are replaced with 0 so the response always
                    // carries numbers; `id`, `startTime` and `endTime` are passed through as read.
                    list.add(
                        PomodoroRecordResponse(
                            id = id,
                            startTime = startTime,
                            endTime = endTime,
                            duration = duration ?: 0L,
                            reward = reward ?: 0.0
                        )
                    )
                    rows.moveToNext()
                }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
        pipelineContext.respond(
            result,
            "Failed to get pomodoro records"
        )
    }

    /**
     * Null asks `TaskApi.getTasks` for the unfiltered task list; `getTask` below passes a parsed
     * id instead.
     */
    private suspend fun getTasks(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val result = ServiceLocator.get(TaskApi::class.java).getTasks(null)
        pipelineContext.respond(result)
    }

    private suspend fun getTask(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        // A missing or non-numeric `id` becomes null, which gives the same call as `getTasks`.
        val result = ServiceLocator.get(TaskApi::class.java).getTasks(
            pipelineContext.call.parameters["id"]?.toLongOrNull()
        )
        pipelineContext.respond(result)
    }

    private suspend fun getHistory(
        pipelineContext: PipelineContext<Unit, ApplicationCall>
    ) {
        val offset = pipelineContext.call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
        val limit = pipelineContext.call.request.queryParameters["limit"]?.toIntOrNull() ?: 100
        // `gid` is optional; when it is absent or unparsable the history is requested with only
        // `offset` and `limit`.
        val gid = pipelineContext.call.request.queryParameters["gid"]?.toLongOrNull()
        val apiProvider = ServiceLocator.get(TaskApi::class.java)
        val list = mutableListOf<TaskResponse>()
        val result = try {
            val uriBuilder = Uri.parse("content://net.sarasarasa.lifeup.provider.api/history")
                .buildUpon()
                .appendQueryParameter("offset", offset.toString())
                .appendQueryParameter("limit", limit.toString())
            // `gid` is appended only when it parsed, e.g. `?gid=7` gives
            // `…/history?offset=0&limit=100&gid=7`.
            if (gid != null) {
                uriBuilder.appendQueryParameter("gid", gid.toString())
            }
            val uri = uriBuilder.build()
            val cursor = apiProvider.context.contentResolver.query(uri, null, null, null, null)
            cursor.use {
                val rows = it.checkCursor()
                while (!rows.isAfterLast) {
                    // Each history row goes through `TaskEntity.from` and then
                    // `TaskResponse.from`, so history entries are returned in the same response
                    // type as tasks.
                    list.add(TaskResponse.from(TaskEntity.from(rows)))
                    rows.moveToNext()
                }
            }
            Result.success(list)
        } catch (e: Exception) {
            Result.failure(e)
        }
        // No failure log message is passed, so a provider error here reaches the client without
        // being logged.
        pipelineContext.respond(result)
    }
}
