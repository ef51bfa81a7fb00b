// Stand-in for play-services' LocationResult (not served by a reachable registry): U holds the
// locations of one result, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(@JvmField val U: List<Location>)
