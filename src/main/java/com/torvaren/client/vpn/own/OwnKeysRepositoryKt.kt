@file:JvmName("OwnKeysRepositoryKt")

package com.torvaren.client.vpn.own

import com.torvaren.client.core.domain.models.LocationItem
import com.torvaren.client.core.domain.models.OwnKeyIds
import com.torvaren.client.core.domain.models.OwnServer
import com.torvaren.client.core.domain.models.OwnSource

internal fun OwnServer.toLocationItem(source: OwnSource): LocationItem {
    // The location id is derived from the server id through OwnKeyIds, not taken from it directly.
    val locationId = OwnKeyIds.locationId(id)
    return LocationItem(
        id = locationId,
        country = name,
        countryCode = countryCode.orEmpty(),
        ip = host,
        tag = OwnKeyIds.TAG,
        serverName = source.title,
        serverActive = true,
        protocol = protocol,
        port = port,
        sni = sni,
        transport = transport,
        security = security,
    )
}
