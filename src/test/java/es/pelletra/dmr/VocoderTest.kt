/*
 * Checks the Vocoder against the firmware image it loads from assets: decoding a frame to PCM and
 * encoding PCM to a frame. Each test opens a fresh Vocoder and closes it afterwards; de must
 * report "assets" as where the firmware came from. Frames go through Ambe's 49↔72 interleave both
 * ways, so the bit order matches the one used on air.
 */
package es.pelletra.dmr

import es.pelletra.dmr.fec.Ambe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VocoderTest {
    private lateinit var voc: Vocoder
    private val ambe = AMBE_PRUEBA

    @Before
    fun abrir() {
        voc = Vocoder(RuntimeEnvironment.getApplication()).also { it.abrir() }
        assertEquals("assets", voc.de)
    }

    @After
    fun cerrar() = voc.cerrar()

    @Test
    fun recibirDecodificaLosBitsDeLaTrama() {
        // 320 bytes = 160 little-endian 16-bit samples. Sample k is 0x2000 when bit (k % 80) % 49
        // of ambe is set and 0 otherwise, so the pattern restarts at sample 80.
        val pcm = voc.decodificar(Ambe.de72a49(Ambe.de49a72(ambe)))
        assertEquals(320, pcm.size)
        for (k in 0 until 160) {
            // Rebuilds the signed sample: the high byte keeps its sign and the low byte is masked
            // to 0–255.
            val muestra = (pcm[2 * k + 1].toInt() shl 8) or (pcm[2 * k].toInt() and 0xFF)
            assertEquals("muestra $k", bit(ambe, (k % 80) % 49) * 0x2000, muestra)
        }
    }

    @Test
    fun mandarCodificaLosSignosDelPcm() {
        // La segunda mitad (muestras 80 a 128) decide los bits: negativa = 1.
        val pcm = ByteArray(320)
        // Only samples 80 + i with a 1 bit get a negative high byte (0x80). codificar must return
        // those 49 bits, and going through de49a72 and back must give ambe again.
        for (i in 0 until 49) if (bit(ambe, i) == 1) pcm[2 * (80 + i) + 1] = 0x80.toByte()
        val trama = Ambe.de49a72(voc.codificar(pcm))
        assertArrayEquals(ambe, Ambe.de72a49(trama))
    }
}
