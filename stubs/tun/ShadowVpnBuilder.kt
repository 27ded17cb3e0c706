// Stand-in for the device's tun interface (a host part, not app code): Robolectric's VpnService.Builder
// has no system VPN behind it, so establish() hands out one end of a pipe as the tun descriptor.
// Traffic jobs are checked through the local SOCKS port, not through this descriptor.
package com.torbeza.vpn.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
