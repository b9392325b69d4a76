/*
 * Hashes bytes with the platform MD5 digest, two hex digits per byte, so "abc" gives
 * 900150983cd24fb0d6963f7d28e17f72.
 */
package com.bilibili.lib.accountoauth.util.crypto

import java.security.MessageDigest

object Md5Hasher {
    /** The lowercase hex MD5 of the bytes, 32 characters. */
    fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
