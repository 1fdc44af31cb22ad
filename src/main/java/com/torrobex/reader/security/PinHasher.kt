package com.torrobex.reader.security

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The one PIN hash of the app: UserPreferences.setPinLock stores it and handleDigit checks
 * against it, so the PIN itself is never kept.
 */
object PinHasher {

    /** A fresh random salt, as hex, made each time a PIN is set. */
    fun newSalt(): String =
        ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()

    /** SHA-256 of the salt followed by the PIN, as hex. */
    fun hash(pin: String, salt: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray()).toHex()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
