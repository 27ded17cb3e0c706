// Stand-in for the kernel's per-uid traffic counters (a host part, not app code): Robolectric's
// TrafficStats reports nothing, so the app uid's counters are the bytes the engine stand-in
// (stubs/xray/libxray.so) says it carried, in the app's files directory.
package com.torbeza.vpn.stubs

import android.net.TrafficStats
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(TrafficStats::class)
class ShadowUidTraffic {
    companion object {
        private fun counted(index: Int): Long = runCatching {
            File(RuntimeEnvironment.getApplication().filesDir, "traffic").readText().trim().split(' ')[index].toLong()
        }.getOrDefault(0L)

        @JvmStatic @Implementation fun getUidTxBytes(uid: Int): Long = counted(0)
        @JvmStatic @Implementation fun getUidRxBytes(uid: Int): Long = counted(1)
    }
}
