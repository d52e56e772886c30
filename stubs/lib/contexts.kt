// Stand-in for the camera library's context helper.
package contexts

import android.content.Context

object ContextUtils {
    fun applicationContext(context: Context): Context = context.applicationContext ?: context
}
