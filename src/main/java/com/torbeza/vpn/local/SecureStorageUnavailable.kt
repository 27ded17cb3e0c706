package com.torbeza.vpn.local

/** The device's encrypted storage could not be opened (SecurePrefs.open failed twice). */
class SecureStorageUnavailable : Exception("Stockage sécurisé indisponible")
