// Stand-in for a play-services API client (not served by a reachable registry): g() gives the
// minimum play-services version the client needs.
package com.google.android.gms.common.internal

open class a(private val minVersion: Int) {
    fun g(): Int = minVersion
}
