package com.torvaren.client.core.domain.models

/**
 * Synthetic location ids for servers the user manages with their own keys,
 * formed as `own:<serverId>`.
 */
object OwnKeyIds {
    const val PREFIX = "own:"
    const val TAG = "OWN"

    fun locationId(serverId: String): String = PREFIX + serverId
    /**
     * Null or any id without the `own:` prefix yields false, so plain location ids are never
     * treated as own-key servers.
     */
    fun isOwn(locationId: String?): Boolean = locationId?.startsWith(PREFIX) == true
    /**
     * An id without the prefix comes back unchanged; for example `own:abc` gives `abc`.
     */
    fun serverId(locationId: String): String = locationId.removePrefix(PREFIX)
}
