// Stand-ins for the lifecycle library's obfuscated members: E_2 (a consumer), L_2 (the platform
// content builder) and M_2 (the process lifecycle owner).
package androidx.lifecycle

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import contentinfo.ContentBuilder

interface E_2 {
    fun a0(o: Any?)
}

class L_2(clip: ClipData, source: Int) : ContentBuilder {
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): ContentInfo = builder.build()
}

/** [f] resumed and [c] started activities, [i] pause sent, [z] stop sent, [T] the registry. */
class M_2(@JvmField var f: Int, @JvmField var c: Int) {
    @JvmField var i = false
    @JvmField var z = false
    @JvmField val T = Registry()

    class Registry {
        val events = mutableListOf<Lifecycle.Event>()

        fun d(event: Lifecycle.Event) {
            events += event
        }
    }
}
