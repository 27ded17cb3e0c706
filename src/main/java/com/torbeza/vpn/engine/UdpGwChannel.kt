/*
 * Holds the two byte streams of one udpgw connection and a callback that closes it.
 */
package com.torbeza.vpn.engine

import java.io.InputStream
import java.io.OutputStream

class UdpGwChannel(val input: InputStream, val output: OutputStream, val close: () -> Unit)
