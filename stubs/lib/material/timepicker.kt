// Stand-in for the Material time picker's obfuscated helper: m() runs the callback given at construction.
package com.google.android.material.timepicker

@Suppress("ClassName")
class e(private val callback: Runnable) {
    fun m() = callback.run()
}
