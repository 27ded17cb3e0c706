package com.torbeza.vpn.service

/** Event severity levels. */
enum class EventKind { SUCCESS, INFO, WARNING, ERROR }
