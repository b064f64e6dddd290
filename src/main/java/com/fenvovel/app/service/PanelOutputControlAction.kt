/*
 * Enumerates six actions that panel output control logic can return.
 */
package com.fenvovel.app.service

enum class PanelOutputControlAction {
    KEEP, REPREPARE, STOP, SUPPRESS, RESTORE_MINI, CONFIRM_FULLSCREEN
}
