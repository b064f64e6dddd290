package com.fenvovel.app.service

object LicenseLeasePolicy {
    /** Returns start + duration when allowed and the duration lies within 60 s without overflow, otherwise 0. */
    fun deadline(start: Long, duration: Long, allowed: Boolean): Long {
        // The upper bound on start keeps start + duration from overflowing; e.g. start 1000,
        // duration 5000 gives 6000.
        if (!allowed || duration <= 0 || duration > 60_000L || start < 0 ||
            start > Long.MAX_VALUE - duration) return 0L
        return start + duration
    }

    /** True while the deadline still lies ahead of a non-negative current time. */
    fun allows(now: Long, deadline: Long): Boolean =
        now >= 0 && deadline > now
}
