// Stand-ins for the core library's content-info builders over the platform's ContentInfo.
package contentinfo

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.View

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)

    fun setExtras(extras: Bundle?)

    fun build(): ContentInfo
}

class LegacyContentBuilder : ContentBuilder {
    lateinit var clip: ClipData
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    /**
     * Builds the platform ContentInfo, which exists only from API 31; the library's legacy builder
     * keeps these fields in its own object.
     */
    override fun build(): ContentInfo = ContentInfo.Builder(clip, source).setLinkUri(linkUri).setExtras(extras).build()
}

/** Content from the keyboard; [impl] is an inputcontent.InputContentImpl. */
class InputContent(val impl: Any)

object ViewContent {
    /** What the view leaves of [content]; null when it consumed all of it. */
    fun performReceiveContent(view: View, content: ContentInfo): ContentInfo? = view.performReceiveContent(content)
}
