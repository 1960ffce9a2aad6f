/*
 * Converts P-256 numbers to the 32-byte big-endian form that JWK coordinates and ES256 signatures
 * need. derToRaw checks the SEQUENCE tag and skips its length. It then reads r, reads s from where
 * r ended, and trims or pads each, so the result is always 64 bytes.
 */
package com.obrinia

import java.math.BigInteger

/**
 * The fixed-width forms that JWK and JWS ES256 use for P-256 values.
 */
object JwsEncoding {
  private const val WIDTH = 32

  /** The value as exactly 32 big-endian bytes: a leading sign byte dropped, a short one zero-padded. */
  fun fixedLength(value: BigInteger): ByteArray = fixedLength(value.toByteArray())

  /** A DER SEQUENCE of two INTEGERs r and s as the 64 bytes r followed by s. */
  fun derToRaw(der: ByteArray): ByteArray {
    require(der[0].toInt() == 0x30) { "not a DER sequence" }
    val r = integer(der, skipLength(der, 1))
    val s = integer(der, r.second)
    return fixedLength(r.first) + fixedLength(s.first)
  }

  private fun fixedLength(bytes: ByteArray): ByteArray {
    // All leading zero bytes are dropped, not only a sign byte. An all-zero input gives start =
    // size and length 0, and so 32 zero bytes.
    val start = bytes.indexOfFirst { it.toInt() != 0 }.let { if (it < 0) bytes.size else it }
    val length = bytes.size - start
    require(length <= WIDTH) { "the value is longer than $WIDTH bytes" }
    return ByteArray(WIDTH - length) + bytes.copyOfRange(start, bytes.size)
  }

  /** The INTEGER's content bytes at [at], and where the next element starts. */
  private fun integer(der: ByteArray, at: Int): Pair<ByteArray, Int> {
    require(der[at].toInt() == 0x02) { "not a DER integer" }
    val length = der[at + 1].toInt() and 0xff
    require(length < 0x80) { "a DER integer too long for P-256" }
    val start = at + 2
    return der.copyOfRange(start, start + length) to start + length
  }

  private fun skipLength(der: ByteArray, at: Int): Int {
    val first = der[at].toInt() and 0xff
    // A short-form length is one byte; a long form such as 0x81 also skips the one length byte
    // that follows.
    return if (first < 0x80) at + 1 else at + 1 + (first and 0x7f)
  }
}
