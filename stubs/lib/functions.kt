// Stand-in for the camera library's function interface.
package functions

import async.PendingResult

interface ValueFunction {
    fun apply(o: Any?): PendingResult
}
