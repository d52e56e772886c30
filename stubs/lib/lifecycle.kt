// Stand-ins for the lifecycle library's obfuscated members: E_2 (a consumer), L_2 (the platform
// content builder), M_2 (the process lifecycle owner) and l_2 (its events).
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

@Suppress("EnumEntryName", "ClassName")
enum class l_2 { ON_PAUSE, ON_STOP }

/** [f] resumed and [c] started activities, [i] pause sent, [z] stop sent, [T] the registry. */
class M_2(@JvmField var f: Int, @JvmField var c: Int) {
    @JvmField var i = false
    @JvmField var z = false
    @JvmField val T = Registry()

    class Registry {
        val events = mutableListOf<l_2>()

        fun d(event: l_2) {
            events += event
        }
    }
}
