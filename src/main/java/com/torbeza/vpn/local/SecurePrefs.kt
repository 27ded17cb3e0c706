/*
 * Opens preferences encrypted with an AES-256-GCM master key, AES-256-SIV preference names and
 * AES-256-GCM values.
 */
package com.torbeza.vpn.local

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.util.concurrent.CopyOnWriteArrayList

object SecurePrefs {

    val reset = CopyOnWriteArrayList<String>()

    /**
     * AES256_SIV is deterministic, so the same preference name always encrypts the same way and
     * lookups by name work.
     */
    private fun openCreate(ctx: Context, name: String) =
        EncryptedSharedPreferences.create(
            ctx, name,
            MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

    /**
     * Opens EncryptedSharedPreferences, retrying once after a short pause;
     * throws [SecureStorageUnavailable] if both attempts fail.
     */
    fun open(ctx: Context, name: String)
            = runCatching { openCreate(ctx, name) }
                .recoverCatching { Thread.sleep(150)
                    // runCatching traps any Throwable, so even an interrupted sleep ends in
                    // SecureStorageUnavailable.
                    openCreate(ctx, name) }.getOrElse { throw SecureStorageUnavailable() }
}
