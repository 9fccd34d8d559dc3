package es.pelletra.dmr.fec

/** Tablas de los codigos DMR: QR(16,7,6), GF(256) del Reed-Solomon y entrelazado AMBE. */
object Tablas {

    /** QR(16,7,6): la palabra d es d shl 9 con sus 9 bits de control; el codigo es lineal. */
    val ENCODE_1676: IntArray = IntArray(128) { d ->
        val filas = intArrayOf(0x0273, 0x04E5, 0x09C9, 0x11E2, 0x21B7, 0x411E, 0x804F)
        var e = 0
        for (b in 0 until 7) if ((d shr b) and 1 == 1) e = e xor filas[b]
        e
    }

    /** GF(256) con x^8+x^4+x^3+x^2+1 (0x11D) y generador 2. Pasado 254 se repite, para sumar logs sin reducir. */
    val EXP_TABLE = IntArray(512)
    val LOG_TABLE = IntArray(256)

    init {
        var x = 1
        for (i in 0 until 255) {
            EXP_TABLE[i] = x
            LOG_TABLE[x] = i
            x = x shl 1
            if (x > 0xFF) x = x xor 0x11D
        }
        for (i in 255 until EXP_TABLE.size) EXP_TABLE[i] = EXP_TABLE[i - 255]
    }

    /** Entrelazado de la trama AMBE de 72 bits: bit 2k en (RW[k], RX[k]) y bit 2k+1 en (RY[k], RZ[k]). */
    val RW = intArrayOf(0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2)
    val RX = intArrayOf(23, 10, 22, 9, 21, 8, 20, 7, 19, 6, 18, 5, 17, 4, 16, 3, 15, 2, 14, 1, 13, 0, 12, 10, 11, 9, 10, 8, 9, 7, 8, 6, 7, 5, 6, 4)
    val RY = intArrayOf(0, 2, 0, 2, 0, 2, 0, 2, 0, 3, 0, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3)
    val RZ = intArrayOf(5, 3, 4, 2, 3, 1, 2, 0, 1, 13, 0, 12, 22, 11, 21, 10, 20, 9, 19, 8, 18, 7, 17, 6, 16, 5, 15, 4, 14, 3, 13, 2, 12, 1, 11, 0)
}
