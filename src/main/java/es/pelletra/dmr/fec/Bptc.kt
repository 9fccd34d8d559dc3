package es.pelletra.dmr.fec

/** BPTC(196,96) de los paquetes LC. */
object Bptc {
    /** Hamming(15,11): los 4 bits de paridad de 11 bits de datos. */
    private fun enc15113(d: BooleanArray): BooleanArray {
        val paridad = BooleanArray(4)
        paridad[0] = d[0] xor d[1] xor d[2] xor d[3] xor d[5] xor d[7] xor d[8]
        paridad[1] = d[1] xor d[2] xor d[3] xor d[4] xor d[6] xor d[8] xor d[9]
        paridad[2] = d[2] xor d[3] xor d[4] xor d[5] xor d[7] xor d[9] xor d[10]
        paridad[3] = d[0] xor d[1] xor d[2] xor d[4] xor d[6] xor d[7] xor d[10]
        return paridad
    }

    /** Hamming(13,9): los 4 bits de paridad de 9 bits de datos. */
    private fun enc1393(d: BooleanArray): BooleanArray {
        val paridad = BooleanArray(4)
        paridad[0] = d[1] xor d[0] xor d[3] xor d[5] xor d[6]
        paridad[1] = d[0] xor d[1] xor d[2] xor d[4] xor d[6] xor d[7]
        paridad[2] = d[1] xor d[0] xor d[2] xor d[3] xor d[5] xor d[7] xor d[8]
        paridad[3] = d[0] xor d[2] xor d[4] xor d[5] xor d[8]
        return paridad
    }

    /** Codifica los bytes de datos en 196 bits: Hamming(15,11) por filas y Hamming(13,9) por columnas. */
    fun encode19696(datos: ByteArray): BooleanArray {
        val k = mutableListOf<Boolean>()
        for (b in datos) for (i in 7 downTo 0) k.add(((b.toInt() shr i) and 1) == 1)
        // With 96 data bits this gives 100 = k[0] + 9 rows × 11; k[1..3] are padding as well.
        repeat(4) { k.add(0, false) }                 // 4 bits de relleno al principio

        for (row in 0..8) {
            // Row r occupies k[15r+1 .. 15r+15]. Inserting its 4 check bits shifts all later data
            // up by 4.
            val inicio = 15 * row + 1
            val fin = inicio + 11
            val datos11 = k.subList(inicio, fin).toBooleanArray()
            for ((h, hb) in enc15113(datos11).withIndex()) k.add(15 * row + 12 + h, hb)
        }
        // 136 bits so far (1 + 9 × 15); rows 9..12 are filled by the column code.
        while (k.size < 196) k.add(false)             // relleno hasta 196 bits
        for (col in 0..14) {
            // Every column 0..14, including the row-check columns, gets 4 checks in rows 9..12.
            val datos9 = BooleanArray(9) { k[col + 1 + 15 * it] }
            var cola = col + 15 * 9 + 1
            for (hb in enc1393(datos9)) { k[cola] = hb; cola += 15 }
        }
        return BooleanArray(196) { k[it] }
    }

    /** Entrelazado BPTC: el bit i va a la posicion (181 * i) mod 196. */
    fun interleave19696(datos: BooleanArray): BooleanArray {
        val entrelazado = BooleanArray(196)
        // 181 and 196 share no factor, so this is a permutation: 1 goes to 181, 2 to 166.
        for (i in 0 until 196) entrelazado[(181 * i) % 196] = datos[i]
        return entrelazado
    }

    fun cabeceraLc(lc: ByteArray) = interleave19696(encode19696(lc + Rs129.cabecera(lc)))
    fun terminadorLc(lc: ByteArray) = interleave19696(encode19696(lc + Rs129.terminador(lc)))
}
