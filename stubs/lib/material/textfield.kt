// Stand-in for the Material text field: [z] is its end-icon frame.
package com.google.android.material.textfield

import android.content.Context
import android.widget.FrameLayout

class TextInputLayout(context: Context) : FrameLayout(context) {
    @JvmField val z = FrameLayout(context).also { addView(it) }
}
