// Stand-in for the camera library's future: a CompletableFuture with listeners on an executor.
package async

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

open class PendingResult : CompletableFuture<Any?>() {
    fun addListener(listener: Runnable, executor: Executor) {
        whenComplete { _, _ -> executor.execute(listener) }
    }
}
