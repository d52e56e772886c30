/*
 * Holds the context for skill queries and is registered with ServiceLocator at start.
 */
package skills

import android.content.Context

class SkillApi(val context: Context)
