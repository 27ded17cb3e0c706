package com.torbeza.vpn.model

/** The tunnel protocols a configuration can name; net/Models.kt maps the upper-cased name here. */
enum class Protocol { VMESS, VLESS, TROJAN, SHADOWSOCKS, SSH, SLOWDNS }
