package com.torvaren.client.vpn

import android.net.VpnService
import org.amnezia.vpn.protocol.xray.libXray.DialerController

/** Защищает исходящие сокеты xray от обратной маршрутизации в туннель. */
class ProtectOnlyDialerController(private val service: VpnService) : DialerController {
    /**
     * The socket is only protected from the tunnel; its MSS is not clamped here.
     */
    override fun protectFd(fd: Long): Boolean = service.protect(fd.toInt())
}
