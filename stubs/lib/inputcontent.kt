// Stand-in for the core library's keyboard-content wrapper over the platform's InputContentInfo.
package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class InputContentImpl(private val info: InputContentInfo) {
    val description: ClipDescription get() = info.description

    fun contentUri(): Uri = info.contentUri

    fun linkUri(): Uri? = info.linkUri

    fun inputContentInfo(): Any = info

    fun requestPermission() = info.requestPermission()
}
