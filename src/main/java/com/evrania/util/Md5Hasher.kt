/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hex, 32 characters long. If
 * hashing throws, the stack trace is printed and whatever was built so far is returned.
 */
package com.evrania.util

import java.security.MessageDigest

object Md5Hasher {
    fun md5(code: String): String {
        val result = StringBuffer()
        try {
            val md5 = MessageDigest.getInstance("MD5")
            val bytes = code.toByteArray(Charsets.UTF_8)
            val out = md5.digest(bytes)
            for (i in out.indices) {
                val byteValue = out[i].toInt() and 0xff
                // toHexString drops the leading zero, so 0x0a would become "a"; padding keeps
                // every byte at two characters.
                if (byteValue < 16) {
                    result.append("0")
                }
                result.append(Integer.toHexString(byteValue))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result.toString()
    }
}
