package es.pelletra.dmr.fec

/**
 * Código Reed–Solomon (12, 9) para el Link Control de 9 bytes: 3 bytes de paridad,
 * enmascarados según se trate de la cabecera o del terminador.
 */
object Rs129 {

    private const val NPAR = 3
    private const val NUM_BYTES = 9
    private val START_MASK = intArrayOf(150, 150, 150)
    private val END_MASK = intArrayOf(153, 153, 153)
    private val POLY = intArrayOf(0x40, 0x38, 0x0e, 0x01, 0, 0, 0, 0, 0, 0, 0, 0)

    /** Multiplicación en GF(256) usando las tablas logarítmicas. */
    private fun logMult(a: Int, b: Int): Int {
        // Zero has no logarithm, so it is handled first.
        if (a == 0 || b == 0) return 0
        // The sum of the two logs is not reduced mod 255 here.
        return Tablas.EXP_TABLE[Tablas.LOG_TABLE[a] + Tablas.LOG_TABLE[b]]
    }

    /** Devuelve NPAR bytes de paridad RS para NUM_BYTES de datos. */
    fun encode(msg: ByteArray): IntArray {
        require(msg.size == NUM_BYTES) { "el Link Control tiene que ser de 9 bytes" }
        val reg = intArrayOf(0, 0, 0)
        for (i in 0 until NUM_BYTES) {
            // Division by the generator in a shift register, with feedback taken from the top
            // stage.
            val feedback = (msg[i].toInt() and 0xff) xor reg[NPAR - 1]
            for (j in NPAR - 1 downTo 1) reg[j] = reg[j - 1] xor logMult(POLY[j], feedback)
            reg[0] = logMult(POLY[0], feedback)
        }
        // La paridad sale en orden inverso al del registro.
        return intArrayOf(reg[2], reg[1], reg[0])
    }

    /**
     * The masks make header and terminator parity differ for the same LC.
     */
    private fun conMascara(paridad: IntArray, mascara: IntArray): ByteArray = ByteArray(NPAR) { i ->
        ((paridad[i] xor mascara[i]) and 0xff).toByte()
    }

    fun cabecera(lc: ByteArray): ByteArray = conMascara(encode(lc), START_MASK)
    fun terminador(lc: ByteArray): ByteArray = conMascara(encode(lc), END_MASK)
}
