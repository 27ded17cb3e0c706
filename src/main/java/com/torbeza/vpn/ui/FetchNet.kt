package com.torbeza.vpn.ui

import android.content.Context
import com.torbeza.vpn.engine.NetInfo

/** Coroutine body that reads the underlying network for the home screen. */
internal suspend fun fetchNet(ctx: Context): NetInfo.Net? = NetInfo.underlying(ctx)
