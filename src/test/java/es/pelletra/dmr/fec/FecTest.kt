/*
 * Checks the DMR coders against independent arithmetic: Reed-Solomon parity of the link control,
 * QR(16,7,6) for the EMB, the BPTC inside the header burst, the embedded LC fragments, and the
 * AMBE interleave round trip. Each test rebuilds the structure from the encoder's output and
 * checks roots, parities or sums directly, using mul instead of the shared GF tables. All tests
 * use the same LC, for 2140001 to 214999.
 */
package es.pelletra.dmr.fec

import es.pelletra.dmr.bits
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class FecTest {
    private val lc = Dmr.hacerLc(2140001, 214999)

    // Producto en GF(256) con 0x11D, sin las tablas.
    private fun mul(a: Int, b: Int): Int {
        // Shift-and-add: for each set bit of b, the current shifted a is xored in, and a is
        // reduced by 0x11D whenever it passes 8 bits. For example, mul(0x80, 2) gives 0x100 xor
        // 0x11D = 0x1D.
        var r = 0; var x = a; var y = b
        while (y != 0) {
            if (y and 1 == 1) r = r xor x
            x = x shl 1; if (x > 0xFF) x = x xor 0x11D
            y = y shr 1
        }
        return r
    }

    @Test
    fun rs129SinMascaraEsPalabraConRaices123() {
        // The parity is first unmasked with the value paired to its burst type. The 12 bytes of LC
        // plus parity, taken as a polynomial, must then vanish at 2, 4 and 8; the fold is Horner's
        // rule at raiz.
        for ((paridad, mascara) in listOf(Rs129.cabecera(lc) to 150, Rs129.terminador(lc) to 153)) {
            val c = lc.map { it.toInt() and 0xFF } + paridad.map { (it.toInt() and 0xFF) xor mascara }
            var raiz = 1
            for (k in 1..3) {
                raiz = mul(raiz, 2)
                assertTrue("raiz 2^$k", c.fold(0) { s, v -> mul(s, raiz) xor v } == 0)
            }
        }
    }

    @Test
    fun qrEncodeDaElEmb() {
        // Color 1, LCSS 1: 0x0273 xor 0x11E2.
        assertArrayEquals(intArrayOf(0x13, 0x91), Dmr.qrEncode(intArrayOf(0x12, 0)))
        // Each nonzero 7-bit d is placed from bit 1 of the first byte. The 16-bit result must
        // carry d in its top 7 bits and have weight at least 6, which for a linear code is its
        // minimum distance.
        for (d in 1 until 128) {
            val q = Dmr.qrEncode(intArrayOf(d shl 1, 0))
            val e = (q[0] shl 8) or q[1]
            assertEquals(d, e shr 9)
            assertTrue("peso de $d", Integer.bitCount(e) >= 6)
        }
    }

    // Hamming de ETSI: los bits de datos de cada paridad. Las cuatro primeras son las del (15,11).
    private val h16 = arrayOf(intArrayOf(0, 1, 2, 3, 5, 7, 8), intArrayOf(1, 2, 3, 4, 6, 8, 9),
        intArrayOf(2, 3, 4, 5, 7, 9, 10), intArrayOf(0, 1, 2, 4, 6, 7, 10), intArrayOf(0, 2, 5, 6, 8, 9, 10))
    private val h13 = arrayOf(intArrayOf(0, 1, 3, 5, 6), intArrayOf(0, 1, 2, 4, 6, 7),
        intArrayOf(0, 1, 2, 3, 5, 7, 8), intArrayOf(0, 2, 4, 5, 8))

    /**
     * Each parity bit at n + p must equal the xor of the data bits listed for it, so the fold over
     * all of them gives false.
     */
    private fun cumple(cw: List<Boolean>, n: Int, h: Array<IntArray>) =
        h.withIndex().all { (p, m) -> m.fold(cw[n + p]) { s, i -> s xor cw[i] } == false }

    @Test
    fun bptcDeLaCabeceraLlevaElLcConSusHamming() {
        // Bits 108–155 hold a fixed 48-bit value; the 196 info bits are the 98 on each side. k
        // undoes the interleave at 181·i mod 196, and each of the 13 rows takes 15 bits after the
        // first. The 9 × 11 data bits, minus the first three, give 96 bits = 12 bytes of LC plus
        // parity. Rows are checked with the (15,11) Hamming code and columns with the (13,9) one.
        val burst = bits(Dmr.burstCabecera(2140001, 214999))
        assertEquals(bits(byteArrayOf(0xDF.toByte(), 0xF5.toByte(), 0x7D, 0x75, 0xDF.toByte(), 0x5D)), burst.subList(108, 156))
        val info = burst.subList(0, 98) + burst.subList(166, 264)
        val k = List(196) { info[(181 * it) % 196] }
        val filas = List(13) { r -> k.subList(15 * r + 1, 15 * r + 16) }
        val datos = filas.take(9).flatMap { it.take(11) }.drop(3)
        assertEquals(bits(lc + Rs129.cabecera(lc)), datos)
        for (r in 0 until 9) assertTrue("fila $r", cumple(filas[r], 11, h16.sliceArray(0 until 4)))
        for (c in 0 until 15) assertTrue("columna $c", cumple(filas.map { it[c] }, 9, h13))
    }

    @Test
    fun embLcLlevaLcSumaYParidades() {
        val trozos = EmbLc.encode(lc)
        // Trozo f, bit j: fila j % 8, columna 4f + j / 8.
        val m = Array(8) { BooleanArray(16) }
        // The 4 fragments of 32 bits fill an 8 × 16 matrix down its columns: fragment f, bit j
        // goes to row j % 8, column 4f + j / 8.
        for (f in 0 until 4) for (j in 0 until 32) m[j % 8][4 * f + j / 8] = trozos[f][j]
        // Rows 0–1 give 11 data bits and rows 2–6 give 10: 22 + 50 = 72 bits, the LC's 9 bytes.
        // Column 10 of rows 2–6 holds a 5-bit sum equal to the byte sum mod 31. Each row satisfies
        // the (16,11) Hamming code, and each column has even parity.
        val datos = (0 until 7).flatMap { r -> m[r].take(if (r < 2) 11 else 10) }
        assertEquals(bits(lc), datos)
        val suma = (2 until 7).fold(0) { s, r -> (s shl 1) or (if (m[r][10]) 1 else 0) }
        assertEquals(lc.sumOf { it.toInt() and 0xFF } % 31, suma)
        for (r in 0 until 7) assertTrue("fila $r", cumple(m[r].toList(), 11, h16))
        for (c in 0 until 16) assertTrue("columna $c", (0 until 8).count { m[it][c] } % 2 == 0)
    }

    @Test
    fun ambeEntrelazadoIdaYVuelta() {
        // The fixed seed keeps the 50 cases the same on every run. Only 6 bytes are compared,
        // because 49 bits fill 6 bytes and only the top bit of the seventh.
        val r = Random(7)
        repeat(50) {
            val ambe = ByteArray(7).also { r.nextBytes(it) }
            val vuelta = Ambe.de72a49(Ambe.de49a72(ambe))
            assertArrayEquals(ambe.copyOf(6), vuelta.copyOf(6))
        }
    }
}
