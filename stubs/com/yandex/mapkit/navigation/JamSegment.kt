// Stand-in for Yandex MapKit's traffic jam segments (no registry here serves MapKit): with no traffic
// data here, the jam type of every segment is unknown.
package com.yandex.mapkit.navigation

enum class JamType { UNKNOWN }

class JamSegment(val jamType: JamType?)
