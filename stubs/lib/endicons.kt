// Stand-ins for the text field's end-icon delegates.
package endicons

import android.widget.AutoCompleteTextView

class ClearTextIconDelegate {
    var iconShown = false

    fun animateIcon(show: Boolean) {
        iconShown = show
    }
}

class DropdownIconDelegate(val autoCompleteView: AutoCompleteTextView) {
    var checked = false
    var popupDirty = false

    fun setIconChecked(checked: Boolean) {
        this.checked = checked
    }
}
