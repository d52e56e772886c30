/*
 * Holds the context for pomodoro record queries and is registered with ServiceLocator at start.
 */
package pomodoro

import android.content.Context

class PomodoroApi(val context: Context)
