package com.alrolio.utilities

import android.view.View
import android.view.ViewGroup

object ViewUtils {

    /**
     * The first view of the given class inside the group, depth first through nested groups, or
     * null when there is none.
     */
    fun <T : View> findChildByClass(viewGroup: ViewGroup, cls: Class<T>): T? {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (cls.isInstance(child)) return cls.cast(child)
            if (child is ViewGroup) findChildByClass(child, cls)?.let { return it }
        }
        return null
    }
}
