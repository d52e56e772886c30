// Stand-ins for the Material side sheet, text field and time picker members that the dispatchers call.
package com.google.android.material.sidesheet

import android.view.View

/** A drag helper that settles in a given number of steps. */
class DragHelper(private var steps: Int) {
    /**
     * Takes no defer flag and just counts down the given steps, where
     * ViewDragHelper.continueSettling(boolean) follows its scroller.
     */
    fun continueSettling() = steps-- > 0
}

/** [i] is the drag helper, [h] the state (2 = settling), [r] sets the state. */
class SideSheetBehavior<V : View>(@JvmField var i: DragHelper?, @JvmField var h: Int) {
    fun r(state: Int) {
        h = state
    }
}
