package com.fenvovel.app.service

/** Parses index:process/uid tokens from a process dump. */
object OemProcessIdentity {
    /**
     * A token starts a line or follows whitespace or '{', and ends at whitespace, '}' or line end.
     */
    private val processToken = Regex(
        """(?:^|[\s{])(\d+):([A-Za-z0-9_.]+(?::[A-Za-z0-9_.-]+)?)/(?:\d+|u\d+a\d+)(?=\s|\}|$)""",
        setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))

    /** Maps each positive index to the channel of its process name; unknown processes are skipped. */
    fun parse(dump: String): Map<Int, NavigationOutputChannel> {
        val result = linkedMapOf<Int, NavigationOutputChannel>()
        processToken.findAll(dump).forEach { process ->
            val index = process.groupValues[1].toIntOrNull() ?: return@forEach
            val channel = VehicleGuidancePolicy.channelForProcessName(process.groupValues[2])
            // Index 0 is skipped; a repeated index overwrites the earlier channel but keeps its
            // original position.
            if (index > 0 && channel != NavigationOutputChannel.UNKNOWN) result[index] = channel
        }
        return result
    }
}
