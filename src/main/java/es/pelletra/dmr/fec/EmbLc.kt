package es.pelletra.dmr.fec

object EmbLc {

    /** Suma de control de 5 bits del LC incrustado: suma de los bytes módulo 31. */
    private fun csum5(lc: ByteArray): BooleanArray {
        require(lc.size == 9) { "el Link Control tiene que ser de 9 bytes" }
        val s = lc.sumOf { it.toInt() and 0xff }
        // Bytes are summed as unsigned, so nine bytes sum to at most 2295. The remainder 0–30 goes
        // out MSB first; a byte sum of 100 gives 7, bits 00111.
        val v = s % 31
        return BooleanArray(5) { ((v shr (4 - it)) and 1) == 1 }
    }

    /** Los 5 bits de paridad Hamming (16,11) de 11 bits de datos. */
    private fun hammingParity(d: BooleanArray): BooleanArray {
        return booleanArrayOf(
            d[0] xor d[1] xor d[2] xor d[3] xor d[5] xor d[7] xor d[8],
            d[1] xor d[2] xor d[3] xor d[4] xor d[6] xor d[8] xor d[9],
            d[2] xor d[3] xor d[4] xor d[5] xor d[7] xor d[9] xor d[10],
            d[7] xor (d[1] xor d[0] xor d[2] xor d[4] xor d[6]) xor d[10],
            d[0] xor d[2] xor d[5] xor d[6] xor d[8] xor d[9] xor d[10],
        )
    }

    /**
     * Codifica los 72 bits de LC en 4 trozos de 32 bits de Embedded Link Control:
     * suma de control de 5 bits, código Hamming (16,11) por fila y paridad por columna.
     */
    fun encode(lc: ByteArray): Array<BooleanArray> {
        val info = csum5(lc)
        // Lista de bits con capacidad para 160: los 5 bits de la suma de control y
        // la paridad Hamming de cada fila de 16 se insertan en su posición.
        val work = ArrayList<Boolean>(160)
        for (b in lc) {
            for (bit in 7 downTo 0) work.add(((b.toInt() shr bit) and 1) == 1)
        }
        // After these inserts the 77 bits are read as 7 rows of 11, and each checksum bit lands in
        // column 10 of rows 2 to 6 (22+10, 33+10, ...). Inserting in ascending order already
        // counts the shift from earlier inserts.
        work.add(32, info[0])
        work.add(43, info[1])
        work.add(54, info[2])
        work.add(65, info[3])
        work.add(76, info[4])

        // Rows must be widened in order, because earlier rows already grew from 11 to 16 bits and
        // row r therefore begins at 16·r.
        for (start in 0 until 16 * 7 step 16) {
            val d = BooleanArray(11) { work[start + it] }
            val hp = hammingParity(d)
            for ((i, b) in hp.withIndex()) work.add(start + 11 + i, b)
        }
        // Row 7 holds the even parity of each column, which gives 128 bits in all.
        for (c in 0 until 16) {
            var p = work[c]
            for (row in 1..6) p = p xor work[c + 16 * row]
            work.add(c + 16 * 7, p)
        }
        fun grp(vararg idx: Int): BooleanArray {
            val out = BooleanArray(32)
            var k = 0
            for (i in idx) { out[k] = work[i]; k++ }
            return out
        }
        // Cada trozo toma 4 columnas de la matriz de 8 filas por 16 bits.
        return arrayOf(
            grp(0, 16, 32, 48, 64, 80, 96, 112,
                1, 17, 33, 49, 65, 81, 97, 113,
                2, 18, 34, 50, 66, 82, 98, 114,
                3, 19, 35, 51, 67, 83, 99, 115),

            grp(4, 20, 36, 52, 68, 84, 100, 116,
                5, 21, 37, 53, 69, 85, 101, 117,
                6, 22, 38, 54, 70, 86, 102, 118,
                7, 23, 39, 55, 71, 87, 103, 119),

            grp(8, 24, 40, 56, 72, 88, 104, 120,
                9, 25, 41, 57, 73, 89, 105, 121,
                10, 26, 42, 58, 74, 90, 106, 122,
                11, 27, 43, 59, 75, 91, 107, 123),

            grp(12, 28, 44, 60, 76, 92, 108, 124,
                13, 29, 45, 61, 77, 93, 109, 125,
                14, 30, 46, 62, 78, 94, 110, 126,
                15, 31, 47, 63, 79, 95, 111, 127),
        )
    }
}
