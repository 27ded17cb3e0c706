package com.torbeza.vpn

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class KalaAppTest {
    @Test
    fun startsWithSecureStorageInTheKeystore() {
        val app = ApplicationProvider.getApplicationContext<KalaApp>()
        assertFalse(app.storageUnavailable)
        app.settings.killSwitch = true
        assertTrue(app.settings.killSwitch)
        // The master key of the encrypted preferences lives in the (stand-in) AndroidKeyStore.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(store.aliases().toList().toString(), store.size() > 0)
    }
}
