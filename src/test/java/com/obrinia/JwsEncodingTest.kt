/*
 * Unit tests of JwsEncoding's sign-byte trimming, zero padding and DER-to-raw conversion on
 * hand-built inputs.
 */
package com.obrinia

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigInteger

class JwsEncodingTest {
  /**
   * Every byte has its top bit set, so BigInteger writes a leading zero sign byte.
   */
  private val high = ByteArray(32) { 0x80.toByte() }

  @Test
  fun coordinatesAreExactly32Bytes() {
    // A high first bit makes BigInteger carry a sign byte; 33 bytes become 32.
    assertArrayEquals(high, JwsEncoding.fixedLength(BigInteger(1, high)))
    // A short value is padded with zeros in front.
    assertArrayEquals(ByteArray(30) + byteArrayOf(1, 2), JwsEncoding.fixedLength(BigInteger.valueOf(0x0102)))
  }

  @Test
  fun derSignatureBecomesRThenS() {
    // r carries a sign byte (33 content bytes), s is only two bytes long.
    val r = byteArrayOf(0) + high
    val s = byteArrayOf(0x12, 0x34)
    // The sequence length is 39: two tag-length pairs of 2 bytes each, plus 33 and 2 content
    // bytes.
    val der = byteArrayOf(0x30, (4 + r.size + s.size).toByte(), 0x02, r.size.toByte()) + r +
      byteArrayOf(0x02, s.size.toByte()) + s

    val raw = JwsEncoding.derToRaw(der)

    assertEquals(64, raw.size)
    assertArrayEquals(high, raw.copyOfRange(0, 32))
    assertArrayEquals(ByteArray(30) + s, raw.copyOfRange(32, 64))
  }
}
