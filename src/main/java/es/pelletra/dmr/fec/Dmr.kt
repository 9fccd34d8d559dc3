package es.pelletra.dmr.fec

/** Trama DMR: LC -> RS -> BPTC -> burst. */
object Dmr {
    /** 3 bytes big-endian de un id de 24 bits. */
    fun b3(n: Int) = byteArrayOf(
        ((n shr 16) and 0xff).toByte(),
        ((n shr 8) and 0xff).toByte(),
        (n and 0xff).toByte())

    /** Construye el paquete LC: tres bytes a cero + DST + SRC. */
    fun hacerLc(src: Int, dst: Int): ByteArray =
        byteArrayOf(0, 0, 0) + b3(dst) + b3(src)

    /** Codifica con la tabla ENCODE_1676 los 7 bits altos de datos[0] en datos[0] y datos[1]. */
    fun qrEncode(datos: IntArray): IntArray {
        // Uses bits 7..1 of datos[0] and drops bit 0. The 16-bit entry overwrites datos[0] (high
        // byte) and datos[1] in place, and the same array is returned.
        val e = Tablas.ENCODE_1676[(datos[0] shr 1) and 0x7F]
        datos[0] = (e shr 8) and 0xFF
        datos[1] = e and 0xFF
        return datos
    }

    /**
     * Any character other than '1' becomes false.
     */
    private fun deTexto(bits: String) = BooleanArray(bits.length) { bits[it] == '1' }

    /**
     * 1 burst de 264 bits = 33 bytes: 98 bits de info + 10 de ranura + SYNC de 48 bits
     * + 10 de ranura + 98 bits de info.
     */
    fun burstDeDatos(info196: BooleanArray, slot20: BooleanArray): ByteArray {
        // 98 + 10 + 48 + 10 + 98 = 264 bits; needs at least 196 info bits and 20 slot bits.
        val b = mutableListOf<Boolean>()
        for (i in 0 until 98) b.add(info196[i])           // primera mitad de la info
        for (i in 0 until 10) b.add(slot20[i])            // ranura en 10+10
        for (s in deTexto("110111111111010101111101011101011101111101011101")) b.add(s)
        for (i in 10 until 20) b.add(slot20[i])
        for (i in 98 until 196) b.add(info196[i])
        val out = ByteArray(33)
        // Packed MSB first.
        for (i in 0 until minOf(264, b.size)) if (b[i]) out[i / 8] = (out[i / 8].toInt() or (0x80 shr (i % 8))).toByte()
        return out
    }

    /** Cabecera (Voice Header) para src->dst. */
    fun burstCabecera(src: Int, dst: Int): ByteArray {
        // hacerLc gives 9 bytes with dst before src; b3 keeps only the low 24 bits of each id, so
        // 0x123456 becomes 12 34 56.
        val info196 = Bptc.cabeceraLc(hacerLc(src, dst))
        return burstDeDatos(info196, deTexto("00010001101110001100"))
    }

    /** Terminador (Voice Terminator) para src->dst. */
    fun burstTerminador(src: Int, dst: Int): ByteArray {
        val info196 = Bptc.terminadorLc(hacerLc(src, dst))
        // Header and terminator differ only in the Rs129 bytes and the 20 slot bits.
        return burstDeDatos(info196, deTexto("00010010101001011001"))
    }
}
