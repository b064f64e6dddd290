/*
 * Classifies a process's navigation output; process maps drop UNKNOWN entries.
 */
package com.fenvovel.app.service

enum class NavigationOutputChannel { HUD, INSTRUMENT, UNKNOWN }
