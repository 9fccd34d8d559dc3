package es.pelletra.dmr.fec

/**
 * AMBE: de 72 bits entrelazados + FEC a la trama de voz de 49 bits, y vuelta.
 */
object Ambe {
    /** Entrelazado: 72 bits -> rejilla [4][24]. */
    private fun desentrelazar(bits: BooleanArray): Array<IntArray> {
        val fr = Array(4) { IntArray(24) }
        var i = 0
        for (k in 0 until 36) {
            // Bits are taken in pairs: pair k fills cell (RW[k], RX[k]) then (RY[k], RZ[k]); needs
            // 72 input bits.
            val a = if (bits[i++]) 1 else 0
            val b = if (bits[i++]) 1 else 0
            fr[Tablas.RW[k]][Tablas.RX[k]] = a
            fr[Tablas.RY[k]][Tablas.RZ[k]] = b
        }
        return fr
    }

    /** Aplica a la fila 1 la secuencia pseudoaleatoria sembrada con los 12 bits altos de la fila 0. */
    private fun desmodular(fr: Array<IntArray>): Array<IntArray> {
        val p = IntArray(115)
        var mod = 0
        // The seed is fr[0][23..12], with fr[0][23] as the most significant bit.
        for (i in 23 downTo 12) mod = (mod shl 1) or fr[0][i]
        p[0] = mod * 16
        for (i in 1 until 24) {
            val prev = p[i - 1]
            // prev below 65536 keeps the product within Int. With seed 0, p[1] = 13849 and
            // p[2] = 50430.
            p[i] = (prev * 173 + 13849) % 65536
        }
        // Dividing by 32768 keeps only bit 15, so each p[i] becomes 0 or 1 (p[1] = 0, p[2] = 1
        // above).
        for (i in 1 until 24) p[i] = p[i] / 32768
        var idx = 1
        for (i in 22 downTo 0) {
            // Row 0 is never changed, so both directions rebuild the same sequence and the XOR
            // undoes itself.
            fr[1][i] = fr[1][i] xor p[idx]
            idx++
        }
        return fr
    }

    /** Saca de la rejilla los 49 bits de voz. */
    private fun sacar49(fr: Array<IntArray>): BooleanArray {
        val out = mutableListOf<Boolean>()
        // 12 + 12 + 11 + 14 = 49. Only data cells are read; the Golay check cells of rows 0 and 1
        // are not used.
        for (i in 23 downTo 12) out.add(fr[0][i] == 1)
        for (i in 22 downTo 11) out.add(fr[1][i] == 1)
        for (i in 10 downTo 0) out.add(fr[2][i] == 1)
        for (i in 13 downTo 0) out.add(fr[3][i] == 1)
        return out.toBooleanArray()
    }

    /** Formatos RECIBIDOS: 72 bits -> 49. */
    fun de72a49(bits72: BooleanArray): ByteArray {
        val bits49 = sacar49(desmodular(desentrelazar(bits72)))
        val out = ByteArray(7)
        for (j in bits49.indices) {
            if (bits49[j]) {
                // MSB first; bit 48 lands in the top bit of out[6] and the rest of that byte stays
                // zero.
                out[j / 8] = (out[j / 8].toInt() or (0x80 shr (j % 8))).toByte()
            }
        }
        return out
    }

    fun de72a49(bytes9: ByteArray): ByteArray {
        val bits = BooleanArray(72)
        // Needs 9 bytes, read MSB first.
        for (t in 0 until 72) bits[t] = ((bytes9[t / 8].toInt() shr (7 - t % 8)) and 1) == 1
        return de72a49(bits)
    }

    /** 49 bits en rejilla [4][24] (codificado Golay en las primeras dos filas). */
    private fun de49aRejilla(d: IntArray): Array<IntArray> {
        val fr = Array(4) { IntArray(24) }
        var m = 0
        // d[0] becomes the low bit of m, so after placement it sits at fr[0][23].
        for (idx in 11 downTo 0) m = (m shl 1) or d[idx]
        val g0 = golay2312(m)
        // Bit 23 makes the weight of the 24-bit codeword even; it ends up at fr[0][0].
        var cw0 = g0 or (paridad(g0) shl 23)
        for (idx in 23 downTo 0) {
            fr[0][idx] = cw0 and 1
            cw0 = cw0 shr 1
        }
        m = 0
        for (idx in 23 downTo 12) m = (m shl 1) or d[idx]
        // Row 1 gets only the 23-bit codeword; fr[1][23] stays zero.
        var cw1 = golay2312(m)
        for (idx in 22 downTo 0) {
            fr[1][idx] = cw1 and 1
            cw1 = cw1 shr 1
        }
        // Rows 2 and 3 are uncoded: d[24..34] go to fr[2][10..0] and d[35..48] to fr[3][13..0].
        for (idx in 10 downTo 0) fr[2][idx] = d[34 - idx]
        for (idx in 13 downTo 0) fr[3][idx] = d[48 - idx]
        return fr
    }

    /** Entrelaza la rejilla en 72 bits = 9 bytes. */
    private fun entrelazar(fr: Array<IntArray>): ByteArray {
        val out = ByteArray(9)
        var i = 0
        for (k in 0 until 36) {
            for (bit in intArrayOf(fr[Tablas.RW[k]][Tablas.RX[k]], fr[Tablas.RY[k]][Tablas.RZ[k]])) {
                // Bits shift in from the right, so the first of each group of eight ends as the
                // MSB; 72 bits fill exactly 9 bytes.
                out[i / 8] = ((out[i / 8].toInt() shl 1) and 0xFE or bit).toByte()
                i++
            }
        }
        return out
    }

    /** Formatos A TRANSMITIR: 49 (bytes) -> 72 bits entrelazados. */
    fun de49a72(ambe7: ByteArray): ByteArray {
        val d = IntArray(49)
        // Bit 48 is read from the top bit of ambe7[6], where de72a49 writes it.
        for (i in 0 until 49) d[i] = (ambe7[i / 8].toInt() shr (7 - i % 8)) and 1
        return entrelazar(desmodular(de49aRejilla(d)))
    }

    // --- Golay(23,12) y su bit de paridad ---

    private fun golay2312(entrada: Int): Int {
        val datos = entrada and 0xFFF
        var m = datos
        for (i in 1..12) {
            // After 12 steps m holds at most 11 bits, so the result fits in 23: data in bits 0..11
            // and check bits in 12..22.
            if (m and 1 != 0) m = m xor 0xAE3
            m = m shr 1
        }
        return datos or (m shl 12)
    }

    private fun paridad(cw: Int): Int {
        // Folds three bytes, then halves, down to one bit: 1 when bits 0..23 have odd weight.
        var p = ((cw shr 8) and 0xFF) xor (cw and 0xFF) xor ((cw shr 16) and 0xFF)
        p = p xor (p shr 4); p = p xor (p shr 2); return (p xor (p shr 1)) and 1
    }
}
