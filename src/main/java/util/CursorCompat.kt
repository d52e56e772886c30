/*
 * Cursor getters that return null instead of failing or defaulting.
 */
package util

import android.database.Cursor

/**
 * Returns null both for a column the cursor lacks and for a NULL value; for example, a NULL coin
 * gives null, not 0.
 */
private fun Cursor.indexOrNull(column: String): Int? = getColumnIndex(column).takeIf { it != -1 && !isNull(it) }

fun Cursor.getIntCompat(column: String): Int? = indexOrNull(column)?.let { getInt(it) }

fun Cursor.getLongCompat(column: String): Long? = indexOrNull(column)?.let { getLong(it) }

fun Cursor.getStringCompat(column: String): String? = indexOrNull(column)?.let { getString(it) }
