package com.torvaren.client.vpn

/**
 * Одна ступень ladder подключения: собственный набор
 * MTU/MSS/fingerprint для попытки установить туннель.
 */
data class ConnectionProfile(
    /** TUN MTU. 1500 — стандарт; 1280 — IPv6 minimum. */
    val mtu: Int,
    /** TCP MSS. */
    val mss: Int,
    /** Захватывать IPv6? */
    val captureIpv6: Boolean,
    /** uTLS fingerprint-hint для движка; `null` — значение движка по умолчанию. */
    val fingerprint: String?,
    /** Фрагментировать ли Reality ClientHello. */
    val fragmentReality: Boolean = false,
    /** Имя профиля — для логов и UI («standard», «small-hello», «minimal»). */
    val name: String,
) {
    companion object {
        /** uTLS fingerprint с коротким ClientHello. */
        private const val SHORT_HELLO_FP = "firefox"

        /** Последовательность попыток — от профиля с пользовательским MTU
         *  к самому консервативному. */
        fun ladder(userMtu: Int): List<ConnectionProfile> {
            // Example: userMtu 1500 gives min(1420, 1300) = 1300. userMtu 1280 gives 1200. userMtu
            // 500 gives 420, which is raised to 536. The result always stays within 536..1460.
            val userMss = minOf(userMtu - 80, 1300).coerceIn(536, 1460)
            // Steps are tried in list order, from the least to the most conservative. Only the
            // first two use userMtu. The last three are fixed at MTU 1280 no matter what the user
            // set.
            return listOf(
                // 1) Запрошенный пользователем MTU.
                ConnectionProfile(
                    mtu = userMtu,
                    mss = userMss,
                    captureIpv6 = true,
                    fingerprint = null,                  // service picks default
                    name = "standard",
                ),
                // 2) Та же MTU, но короткий ClientHello.
                ConnectionProfile(
                    mtu = userMtu,
                    mss = userMss,
                    captureIpv6 = true,
                    fingerprint = SHORT_HELLO_FP,
                    name = "small-hello",
                ),
                // 3) MTU 1280 (IPv6 min) + фрагментация Reality.
                ConnectionProfile(
                    mtu = 1280,
                    mss = 1200,
                    captureIpv6 = true,
                    fingerprint = SHORT_HELLO_FP,
                    fragmentReality = true,
                    name = "compat",
                ),
                // 4) MTU 1280 без захвата IPv6.
                ConnectionProfile(
                    mtu = 1280,
                    mss = 1200,
                    captureIpv6 = false,
                    fingerprint = SHORT_HELLO_FP,
                    fragmentReality = true,
                    name = "v6-native",
                ),
                // 5) Последний вариант — minimum MTU, уменьшенный MSS, фрагментация Reality.
                ConnectionProfile(
                    mtu = 1280,
                    mss = 1000,
                    captureIpv6 = false,
                    fingerprint = SHORT_HELLO_FP,
                    fragmentReality = true,
                    name = "minimal",
                ),
            )
        }
    }
}
