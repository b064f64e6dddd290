/*
 * Traffic classes for route colouring; UNKNOWN covers unrecognised or missing jam data.
 */
package com.fenvovel.app.map

internal enum class RouteTrafficClass { UNKNOWN, FREE, LIGHT, HEAVY }
