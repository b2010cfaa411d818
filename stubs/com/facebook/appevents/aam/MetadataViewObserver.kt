// Stand-in for Facebook's advanced-matching view observer (an ad service): it keeps the text of each
// view that it reads.
package com.facebook.appevents.aam

import android.view.View
import android.widget.TextView

class MetadataViewObserver {
    @JvmField val texts = ArrayList<String>()

    companion object {
        @JvmStatic
        fun process(view: View, observer: MetadataViewObserver) {
            if (view is TextView) observer.texts.add(view.text.toString())
        }
    }
}
