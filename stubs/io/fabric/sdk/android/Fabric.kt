/*
 * Stand-in for Fabric, which no registry serves: it starts no kit.
 */
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
    }
}
