/*
 * Process-wide application context, set in MainActivity.onCreate; reading it before then throws.
 */
package util

import android.content.Context

object AppContextHolder {
    lateinit var context: Context
}
