/*
 * Holds the context for feeling queries and is registered with ServiceLocator at start.
 */
package feelings

import android.content.Context

class FeelingApi(val context: Context)
