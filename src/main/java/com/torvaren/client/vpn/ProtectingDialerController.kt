package com.torvaren.client.vpn

import android.net.VpnService
import org.amnezia.vpn.protocol.xray.libXray.DialerController

/** Защищает каждый сокет xray от обратной маршрутизации в туннель и ограничивает его MSS. */
class ProtectingDialerController(
    private val service: VpnService,
    private val runner: XrayRunner,
    private val opts: XrayRunner.XrayOptions,
) : DialerController {
    override fun protectFd(fd: Long): Boolean {
        // Protect runs before the MSS clamp. A failed clamp does not change the result; only the
        // protect outcome is returned.
        val ok = service.protect(fd.toInt())
        runner.clampMss(fd.toInt(), opts.mss)
        return ok
    }
}
