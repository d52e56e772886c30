/*
 * Runs a provider query and turns the cursor into a list, with any exception captured as a failed
 * Result.
 */
package util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import errors.ProviderException

/**
 * Queries a path of the target app's provider, filtered by the non-null [params], and reads each
 * row with [read]. A missing cursor or a one-row error_code/error_message cursor fails the result.
 */
fun <T> Context.queryProvider(path: String, params: Map<String, Long?>, read: (Cursor) -> T): Result<List<T>> =
    runCatching {
        val uri = Uri.parse("content://net.sarasarasa.lifeup.provider.api/$path").buildUpon()
        // Null values are skipped, so mapOf("id" to null) queries everything while mapOf("id" to
        // 5L) adds ?id=5.
        params.forEach { (name, value) -> if (value != null) uri.appendQueryParameter(name, value.toString()) }
        contentResolver.query(uri.build(), null, null, null, null).use { cursor ->
            if (cursor == null) throw ProviderException()
            val code = cursor.getColumnIndex("error_code")
            val message = cursor.getColumnIndex("error_message")
            // Only a single row carrying both error columns counts as an error, and its two
            // strings go into the message.
            if (cursor.count == 1 && code != -1 && message != -1 && cursor.moveToFirst()) {
                throw ProviderException("content provider error_code: ${cursor.getString(code)}, error_message: ${cursor.getString(message)}")
            }
            val list = mutableListOf<T>()
            // Rewinds before reading, because moveToFirst above may already have moved the cursor.
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) list.add(read(cursor))
            list
        }
    }
