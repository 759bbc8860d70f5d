package app.vpn

/** The engine a start runs: XRAY = xray-core with hev-socks5-tunnel, SING_BOX = the sing-box core. */
enum class VpnMode { XRAY, SING_BOX }
