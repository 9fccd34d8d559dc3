package es.pelletra.dmr

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipFile
import unicorn.ArmConst
import unicorn.Unicorn
import unicorn.UnicornConst

/**
 * Vocoder AMBE emulado con Unicorn.
 *
 * Ejecuta el codigo ARM (Thumb) del firmware del radio dentro del proceso de la app,
 * con la RAM inicial leida de sram.bin.
 */
class Vocoder(private val ctx: Context) {
    private var uc: Unicorn? = null

    /** De donde se leyo el vocoder ("apk" o "assets", o "" hasta abrir). */
    var de: String = ""
        /**
         * Set by each successful read, so after abrir() it tells where sram.bin came from.
         */
        private set

    @Throws(IOException::class)
    fun abrir() {
        val u = Unicorn(UnicornConst.UC_ARCH_ARM, UnicornConst.UC_MODE_THUMB)
        u.mem_map(FLASH, FLASH_TAM, UnicornConst.UC_PROT_ALL)
        u.mem_map(SRAM, SRAM_TAM, UnicornConst.UC_PROT_ALL)
        u.mem_map(TCRAM, TCRAM_TAM, UnicornConst.UC_PROT_ALL)
        u.mem_map(PILA, PILA_TAM, UnicornConst.UC_PROT_ALL)
        // llamar points LR here, so the called function returns to this address and emu_start
        // stops there.
        u.mem_map(FIN, 0x1000, UnicornConst.UC_PROT_ALL) // sentinel de fin de llamada
        // The firmware is copied at FW_EN, inside the FLASH region, so it must fit in the 0xF4000
        // bytes left before that region ends.
        try {
            u.mem_write(FW_EN, leerAsset("firmware.bin"))
            leerAsset("sram.bin").let { if (it.isNotEmpty()) u.mem_write(SRAM, it) }
        } catch (e: Exception) { u.closeAll(); throw e }
        // Stored only after every region is mapped and both files are loaded; if a read throws,
        // the new emulator is closed and abrir leaves uc unchanged. A previous one is closed here.
        cerrar()
        uc = u
    }

    fun cerrar() {
        uc?.closeAll()
        uc = null
    }

    /** Lee un fichero de assets, o de la propia APK si el AssetManager falla. */
    @Throws(IOException::class)
    private fun leerAsset(nombre: String): ByteArray {
        // 1) assets/ a traves del AssetManager.
        try {
            ctx.assets.open(nombre).use { ins ->
                val bos = ByteArrayOutputStream()
                val buf = ByteArray(8 * 1024)
                var n: Int
                while (ins.read(buf).also { n = it } != -1) bos.write(buf, 0, n)
                val data = bos.toByteArray()
                if (data.isNotEmpty()) {
                    de = "assets"
                    return data
                }
                // An empty asset counts as a failure: this exception is caught below and the APK
                // entry is tried.
                throw IOException("Asset vacio: $nombre")
            }
        } catch (_: IOException) {
            // 2) La entrada assets/<nombre> leida directamente del fichero de la APK.
            try {
                ZipFile(ctx.applicationInfo.sourceDir).use { z ->
                    val e = z.getEntry("assets/$nombre") ?: throw FileNotFoundException("assets/$nombre")
                    z.getInputStream(e).use { ins ->
                        val bos = ByteArrayOutputStream()
                        val buf = ByteArray(8 * 1024)
                        var n: Int
                        while (ins.read(buf).also { n = it } != -1) bos.write(buf, 0, n)
                        val data = bos.toByteArray()
                        if (data.isNotEmpty()) {
                            de = "apk"
                            return data
                        }
                        throw IOException("Asset vacio: $nombre")
                    }
                }
            } catch (causa: IOException) {
                // A missing entry also ends here, since FileNotFoundException is an IOException.
                throw IOException("No puedo leer $nombre desde assets o APK", causa)
            }
        }
    }

    private fun llamar(funcion: Long, args: LongArray) {
        val u = uc ?: error("el vocoder no esta abierto")
        // Los argumentos a partir del quinto van en la pila, alineada a 8 bytes.
        var sp = PILA + PILA_TAM
        val enPila = args.drop(4)
        if (enPila.isNotEmpty()) {
            // With three stacked arguments, 0x30100000 minus 12 is 0x300FFFF4, rounded down to
            // 0x300FFFF0.
            sp = (sp - 4L * enPila.size) and 7L.inv()
            for ((i, v) in enPila.withIndex()) {
                var value = v
                val bytes = ByteArray(4)
                for (j in 0 until 4) {
                    // Only the low 32 bits of each argument are written, little-endian.
                    bytes[j] = (value and 0xFF).toByte()
                    value = value shr 8
                }
                u.mem_write(sp + 4L * i, bytes)
            }
        }
        u.reg_write(ArmConst.UC_ARM_REG_SP, sp)
        val num = intArrayOf(ArmConst.UC_ARM_REG_R0, ArmConst.UC_ARM_REG_R1, ArmConst.UC_ARM_REG_R2, ArmConst.UC_ARM_REG_R3)
        // Register arguments not supplied are set to 0.
        for (i in 0 until 4) u.reg_write(num[i], if (i < args.size) args[i] else 0L)
        // LR apunta al sentinel, con el bit Thumb puesto.
        u.reg_write(ArmConst.UC_ARM_REG_LR, FIN or 1L)
        // Runs until the sentinel is reached or TOPE instructions have executed.
        u.emu_start(funcion, FIN, 0L, TOPE)
    }

    /** 1 AMBE de 7 bytes -> PCM16 mono (320 bytes). */
    fun decodificar(ambe7: ByteArray): ByteArray {
        // Expects at least 7 bytes; returns 320 zero bytes while the vocoder is closed.
        val u = uc ?: return ByteArray(Motor.BYTES_TRAMA)
        // The 49 bits sit at even indexes 0..96; the odd bytes stay zero.
        val bits = ByteArray(98) // un bit por cada par de bytes
        var i = 0
        for (byteIndex in 0 until 6) {
            for (bit in 0 until 8) {
                bits[2 * i] = ((ambe7[byteIndex].toInt() shr (7 - bit)) and 1).toByte()
                i++
            }
        }
        // Bit 48 comes from the top bit of ambe7[6], where Ambe.de72a49 puts it; its other bits are ignored.
        bits[2 * i] = ((ambe7[6].toInt() shr 7) and 1).toByte()
        u.mem_write(AMBE_IN, bits)
        llamar(DECODE, longArrayOf(OUT0, 80, AMBE_IN, 0, 0, 0, MYSTERY))
        // The two calls differ only in the output buffer and the sixth argument, 0 then 1; each
        // yields 160 bytes, 80 samples.
        llamar(DECODE, longArrayOf(OUT1, 80, AMBE_IN, 0, 0, 1, MYSTERY))
        return u.mem_read(OUT0, 160) + u.mem_read(OUT1, 160)
    }

    /** 320 bytes de PCM16 -> 1 AMBE de 7 bytes. */
    fun codificar(pcm320: ByteArray): ByteArray {
        // Expects at least 320 bytes; copyOfRange throws on a shorter array.
        val u = uc ?: return ByteArray(7)
        u.mem_write(WAV_IN0, pcm320.copyOfRange(0, 160))
        u.mem_write(WAV_IN1, pcm320.copyOfRange(160, 320))
        llamar(ENCODE, longArrayOf(AMBE_OUT, 0, WAV_IN0, 80, 6208, 0, 8192, EN_MYSTERY))
        llamar(ENCODE, longArrayOf(AMBE_OUT, 0, WAV_IN1, 80, 6208, 1, 8192, EN_MYSTERY))
        // Read only after the second call, in the same layout as decodificar: one bit per even
        // index.
        val s = u.mem_read(AMBE_OUT, 98)
        val out = ByteArray(7)
        for (i in 0 until 6) {
            var value = 0
            for (bit in 0 until 8) {
                value = value or (((s[2 * (i * 8 + bit)].toInt() and 1)) shl (7 - bit))
            }
            out[i] = value.toByte()
        }
        // Bit 48 goes to the top bit of out[6], where Ambe.de49a72 reads it; the lower seven bits stay zero.
        out[6] = ((s[96].toInt() and 1) shl 7).toByte()
        return out
    }

    /** Ceba el codificador pasandole tramas de silencio. */
    fun cebarCodificador(cuantas: Int = 26) {
        val silencio = ByteArray(Motor.BYTES_TRAMA)
        // The encoded frames are discarded; only emulated memory changes.
        repeat(cuantas) { codificar(silencio) }
    }

    companion object {
        private const val FW_EN = 0x0800C000L
        private const val FLASH = 0x08000000L
        private const val FLASH_TAM = 0x100000L
        private const val SRAM = 0x20000000L
        private const val SRAM_TAM = 0x20000L
        private const val TCRAM = 0x10000000L
        private const val TCRAM_TAM = 0x20000L
        private const val PILA = 0x30000000L
        private const val PILA_TAM = 0x100000L
        private const val FIN = 0x40000000L
        private const val TOPE = 1_000_000L
        private const val DECODE = 0x08051249L
        private const val MYSTERY = 0x20011224L
        private const val OUT0 = 0x20011AA8L
        private const val OUT1 = 0x20011B48L
        private const val ENCODE = 0x08050D91L
        private const val EN_MYSTERY = 0x2000C730L
        private const val WAV_IN0 = 0x2000DE82L
        private const val WAV_IN1 = 0x2000DF22L
        private const val AMBE_IN = 0x20011C8EL
        private const val AMBE_OUT = 0x2000DFC6L
    }
}
