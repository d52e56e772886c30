// Stand-in for a Netty engine internal (the server runs on CIO): a(task) runs the task.
package io.ktor.server.netty

class EventLoopGroupProxy {
    companion object {
        fun a(task: Runnable) = task.run()
    }
}
