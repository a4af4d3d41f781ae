/*
 * Base64 encoding and decoding through one shared Apache Commons codec, with UTF-8 text on both
 * ends, and random strings drawn from 62 letters and digits.
 */
package com.meldarex.video.sdk.utilities

import java.util.Random
import org.apache.commons.codec.binary.Base64

private val base64 = Base64()

fun getBase64() = base64

fun String.encodeBase64(): String {
    return base64.encode(this.toByteArray()).toString(Charsets.UTF_8).replace("\n","")
}

fun String.decodeBase64() = base64.decode(this.toByteArray()).toString(Charsets.UTF_8)

fun randomString(length: Int): String {
    val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    // A length of zero or less gives an empty range and so an empty string.
    return (1..length)
        .map { Random().nextInt(chars.length).let { chars[it] } }
        .joinToString("")
}
