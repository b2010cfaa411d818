// Stand-in for a shrunk copy of Guava's Preconditions inside Play services.
package com.google.android.gms.internal.play_billing

object G {
    @JvmStatic
    fun f(expression: Boolean) {
        if (!expression) throw IllegalArgumentException()
    }

    @JvmStatic
    fun r(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }
}
