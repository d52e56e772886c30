// Stand-in for the camera library's completer: sets the future it was made for.
package completer

import async.PendingResult

class Completer(val future: PendingResult = PendingResult()) {
    fun set(value: Any?) = future.complete(value)

    fun setException(error: Throwable) = future.completeExceptionally(error)
}

interface CompleterResolver {
    fun attachCompleter(completer: Completer): Any
}
