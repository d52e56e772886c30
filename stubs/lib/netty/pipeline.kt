// Stand-in for a Netty engine internal (the server runs on CIO): e(pipeline) runs its callback.
package io.ktor.server.netty.cio

class NettyHttpResponsePipeline(private val callback: Runnable) {
    companion object {
        @JvmStatic
        fun e(pipeline: NettyHttpResponsePipeline) = pipeline.callback.run()
    }
}
