/*
 * Runs the app against a real Master process on loopback, with a second peer built from the
 * project's Homebrew client, to check connecting, receive filtering by talkgroup and stream, and
 * PTT transmit. Every PCM buffer written to an AudioTrack is collected in oido, and a fake
 * AudioRecord source feeds the microphone. Order matters in arrancar: the Master starts first, the
 * phone book is written before Anfitrion so names resolve, and the audio listener is added before
 * anything plays. parar disconnects the app before killing the Master.
 */
package es.pelletra.dmr

import android.media.AudioRecord
import android.media.AudioTrack
import es.pelletra.dmr.fec.Ambe
import es.pelletra.dmr.fec.Dmr
import es.pelletra.dmr.fec.Homebrew
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class RedTest {
    private lateinit var master: MasterDePrueba
    private lateinit var app: Anfitrion
    private val oido = CopyOnWriteArrayList<ByteArray>()          // lo que se escribe en el AudioTrack
    private val ambe = AMBE_PRUEBA
    /**
     * Receives each write to any AudioTrack. It is removed in parar so it does not carry over into
     * the next test.
     */
    private val lista = ShadowAudioTrack.OnAudioDataWrittenListener { _, datos, _ -> oido.add(datos) }

    @Before
    fun arrancar() {
        master = MasterDePrueba()
        // The loader must skip the comment line and the blank line, leaving 2140002 mapped to
        // EA1OTR and "Otro Peer"; the talker event is checked against these.
        listin(RuntimeEnvironment.getApplication(), "# id\tindicativo\tnombre\n\n2140002\tEA1OTR\tOtro Peer\n")
        ShadowAudioTrack.addAudioDataListener(lista)
        app = Anfitrion()
        // Lower-case callsign and empty ESSID. The RPTC check in conectarYDesconectar expects the
        // callsign upper-cased.
        app.puente.ajustesGuardar("""{"dmrId":"2140001","essid":"","callsign":"ea1abc","slot":0,"colorCode":0}""")
    }

    @After
    fun parar() {
        app.puente.desconectar()
        ShadowAudioTrack.removeAudioDataListener(lista)
        ShadowAudioRecord.clearSource()
        master.close()
    }

    /**
     * Network JSON aimed at the test Master's UDP port. The passphrase is a parameter so that a
     * wrong one can be sent.
     */
    private fun red(clave: String = "passw0rd") =
        """{"nombre":"Prueba","host":"127.0.0.1","puerto":${master.udp},"passphrase":"$clave","tgPorDefecto":214999,"slot":2,"colorCode":1}"""

    /**
     * Talkgroup 214999 is the one received traffic is filtered against, until cambiarTg changes
     * it.
     */
    private fun conectar(clave: String = "passw0rd"): String = app.puente.conectar("""{"red":${red(clave)},"tg":214999}""")

    /** El otro peer: el cliente Homebrew del proyecto, que apunta lo que le llega. */
    private fun otro(): Pair<Homebrew, MutableList<Triple<Int, ByteArray, ByteArray>>> {
        // Each record holds the burst type, the payload and the stream id; the callback arguments
        // not needed here are ignored.
        val llegadas = CopyOnWriteArrayList<Triple<Int, ByteArray, ByteArray>>()
        val h = Homebrew("127.0.0.1", master.udp, "passw0rd", 2140002, "EA1OTR")
        h.alRecibirVoz = { _, _, _, tipo, flujo, carga -> llegadas.add(Triple(tipo, carga, flujo)) }
        h.conectar()
        // Waits until the peer has logged in to the Master, so the bursts sent afterwards are
        // relayed.
        app.esperar("el otro peer dentro") { h.dentro }
        return h to llegadas
    }

    /** Una rafaga de voz con tres veces la misma trama AMBE. */
    private fun voz(): ByteArray {
        val t = bits(Ambe.de49a72(ambe))
        val bits = t + t.subList(0, 36) + List(48) { false } + t.subList(36, 72) + t
        return ByteArray(33) { i -> (0 until 8).fold(0) { s, j -> (s shl 1) or (if (bits[8 * i + j]) 1 else 0) }.toByte() }
    }

    private fun hablar(h: Homebrew, tg: Int, flujo: ByteArray = byteArrayOf(1, 2, 3, tg.toByte())) {
        // A call here is a header (0x21), three voice bursts and a terminator (0x22), all on one
        // stream. The voice bursts carry 0x10, then 1, then 2. The default stream id ends in the
        // talkgroup's low byte, so calls to different TGs use different streams.
        h.mandarRafaga(0, 2140002, tg, 2, 0x21, flujo, Dmr.burstCabecera(2140002, tg))
        for (n in 1..3) h.mandarRafaga(n, 2140002, tg, 2, if (n == 1) 0x10 else n - 1, flujo, voz())
        h.mandarRafaga(4, 2140002, tg, 2, 0x22, flujo, Dmr.burstTerminador(2140002, tg))
    }

    @Test
    fun conectarYDesconectar() {
        assertTrue(app.puente.conectar("no es json").contains("\"ok\":false"))
        assertTrue(app.puente.conectar("""{"tg":1}""").contains("Elige una red"))
        app.puente.ajustesGuardar("""{"dmrId":""}""")
        assertTrue(app.puente.conectar("""{"red":${red()}}""").contains("DMR ID"))
        app.puente.ajustesGuardar("""{"dmrId":"2140001","essid":"07","callsign":"ea1abc"}""")

        // A wrong passphrase still returns ok:true, because the outcome arrives later as an estado
        // event; the Master's refusal shows up as "Rechazado".
        assertEquals("{\"ok\":true}", conectar("mala"))
        app.esperar("Rechazado") { app.grabadora.hay("estado", "Rechazado") }
        assertEquals("{\"ok\":true}", conectar())
        app.esperar("Conectado") { app.grabadora.hay("estado", "\"Conectado\"") }
        // With ESSID 07 the id sent to the Master is 214000107, and the callsign appears
        // upper-cased. RPTCL appears only after desconectar.
        app.esperar("RPTC en el master") { master.lineas.any { it.startsWith("RPTC 214000107 EA1ABC") } }
        app.puente.desconectar()
        app.esperar("RPTCL en el master") { master.lineas.any { it.startsWith("RPTCL 214000107") } }
    }

    @Test
    fun recibirSoloDeNuestroTgYCambiarTg() {
        conectar()
        app.esperar("Conectado") { app.grabadora.hay("estado", "\"Conectado\"") }
        val (h, _) = otro()
        // Two calls, to 214998 and 214999. Only the second matches the connected TG, so exactly 3
        // bursts × 3 frames = 9 frames of 320 bytes (160 16-bit samples) must play.
        hablar(h, 214998)
        hablar(h, 214999)
        app.esperar("hablante") { app.grabadora.hay("hablante", "\"call\":\"EA1OTR\",\"nombre\":\"Otro Peer\"") }
        app.esperar("audio") { oido.sumOf { it.size } >= 9 * 320 }
        // The rx level is read while audio is flowing, before the talker clears.
        val rx = org.json.JSONObject(app.puente.niveles()).getDouble("rx")
        // The pause gives any wrongly accepted late audio time to arrive before the exact count is
        // checked.
        Thread.sleep(300)
        // Solo las 9 tramas del TG 214999; la primera sigue los bits (muestra k = bit k mod 49 * 0x2000).
        assertEquals(9 * 320, oido.sumOf { it.size })
        val pcm = oido.reduce { a, b -> a + b }
        // Samples are little-endian, so byte 2k+1 is the high byte. A set bit gives 0x2000, whose
        // high byte is 0x20, and the index k % 80 % 49 follows the decoder's pattern, which
        // restarts at sample 80.
        for (k in 0 until 160) assertEquals(bit(ambe, k % 80 % 49) * 0x20, pcm[2 * k + 1].toInt())
        assertTrue(rx > 0)
        // The talker event goes back to null after the call ends, within 5 seconds.
        app.esperar("hablante se borra", 5) { app.grabadora.hay("hablante", "null)") }

        // After switching to 214998, the new call to 214999 must be dropped and the call to 214998
        // heard: again exactly 9 frames.
        app.puente.cambiarTg(214998)
        oido.clear()
        hablar(h, 214999, byteArrayOf(9, 9, 9, 9))
        hablar(h, 214998, byteArrayOf(8, 8, 8, 8))
        app.esperar("audio del TG nuevo") { oido.sumOf { it.size } >= 9 * 320 }
        Thread.sleep(300)
        assertEquals(9 * 320, oido.sumOf { it.size })
        h.desconectar()
    }

    @Test
    fun pttMandaCabeceraVozYTerminador() {
        // Micro: cada trama de 160 muestras con las muestras 80..128 negativas donde ambe tiene un 1.
        val trama = ByteArray(320)
        // Sample 80 + i gets high byte 0xC0, which makes it negative, for each 1 bit of ambe;
        // every other sample stays zero, so the encoder reads ambe back.
        for (i in 0 until 49) if (bit(ambe, i) == 1) trama[2 * (80 + i) + 1] = 0xC0.toByte()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, bloquea: Boolean): Int {
                // The 20 ms pause paces reads like a microphone. The source repeats the 320-byte
                // frame for any read length and offset.
                Thread.sleep(20)
                for (i in 0 until n) b[off + i] = trama[i % 320]
                return n
            }
        })
        conectar()
        app.esperar("Conectado") { app.grabadora.hay("estado", "\"Conectado\"") }
        val (h, llegadas) = otro()
        // Volume 0.25 must reach the player: the private AudioTrack inside Motor is read by
        // reflection, and its mLeftVolume field, declared in PlayerBase, is checked.
        app.puente.volumen(0.25)
        val motor = campo(app.actividad, "motor").get(app.actividad) as Motor
        val pista = campo(motor, "altavoz").get(motor) as AudioTrack
        assertEquals(0.25f, campo(pista, "mLeftVolume", android.media.PlayerBase::class.java).getFloat(pista))

        app.puente.ptt(true)
        app.esperar("6 rafagas de voz") { llegadas.size >= 9 }
        assertTrue(org.json.JSONObject(app.puente.niveles()).getDouble("mic") > 0)
        app.puente.gananciaMic(0.0)
        app.esperar("voz con ganancia 0") { llegadas.size >= 18 }
        app.puente.ptt(false)
        // Terminators also have type 2, so the 3 headers + 2 terminators make 5.
        app.esperar("terminadores") { llegadas.count { it.first == 2 } == 5 }
        app.esperar("tx") { app.grabadora.hay("tx", "false") }
        assertTrue(app.grabadora.hay("tx", "true"))

        val cab = Dmr.burstCabecera(2140001, 214999)
        // The header arrives three times and the terminator twice, each equal to Dmr's own burst
        // for 2140001 to 214999. No ESSID is set in arrancar, so the id stays 2140001.
        assertTrue(llegadas.take(3).all { it.first == 2 && it.second.contentEquals(cab) })
        assertTrue(llegadas.takeLast(2).all { it.first == 2 && it.second.contentEquals(Dmr.burstTerminador(2140001, 214999)) })
        assertEquals(1, llegadas[3].first)                         // 0x10 abre la supertrama
        // The six bursts after the first voice burst have types 0,0,0,0,0,1: type 1 comes back
        // every sixth burst.
        assertEquals(listOf(0, 0, 0, 0, 0, 1), llegadas.subList(4, 10).map { it.first })
        val voz = llegadas.drop(3).dropLast(2)
        for ((n, v) in voz.withIndex()) {
            // The first 72 bits of each voice burst are deinterleaved back to 49 bits. Bursts 0–5
            // must carry ambe exactly and bursts from 9 on must be all zero; bursts 6–8 are left
            // unchecked because of the timing noted below.
            val primera = Ambe.de72a49(bits(v.second).subList(0, 72).toBooleanArray())
            // La ganancia se aplica en el hilo del micro: la rafaga 6 ya sale con la de antes o con 0.
            if (n < 6) assertEquals("rafaga $n", ambe.toList(), primera.toList())
            if (n >= 9) assertEquals("rafaga $n", List(7) { 0.toByte() }, primera.toList())
        }
        // Nuestro propio flujo de vuelta no se oye; otro flujo si.
        oido.clear()
        // Our own stream id is taken from the first header the peer received, and a burst with
        // that id must stay silent. The burst with stream 7,7,7,7 plays, giving exactly 3 frames.
        h.mandarRafaga(9, 2140002, 214999, 2, 0x10, llegadas[0].third, voz())
        h.mandarRafaga(9, 2140002, 214999, 2, 0x10, byteArrayOf(7, 7, 7, 7), voz())
        app.esperar("audio del otro flujo") { oido.sumOf { it.size } >= 3 * 320 }
        Thread.sleep(300)
        assertEquals(3 * 320, oido.sumOf { it.size })
        // The Master's log must show 3 headers and 2 terminators relayed; these are matched by the
        // "bits 0xa1" and "bits 0xa2" text it prints.
        app.esperar("el master reparte 3 cabeceras y 2 terminadores") {
            master.lineas.count { "bits 0xa1" in it } == 3 && master.lineas.count { "bits 0xa2" in it } == 2
        }
        h.desconectar()
    }

    @Test
    @Config(shadows = [MicroSinPermiso::class])
    fun pttSinMicroCierraConTerminadores() {
        conectar()
        app.esperar("Conectado") { app.grabadora.hay("estado", "\"Conectado\"") }
        val (h, llegadas) = otro()
        app.puente.ptt(true)
        app.esperar("3 cabeceras y 2 terminadores") { llegadas.count { it.first == 2 } == 5 }
        assertTrue(app.grabadora.hay("log", "microfono") && app.grabadora.hay("tx", "false"))
        h.desconectar()
    }
}

/** Un AudioRecord que no se inicializa, como sin permiso de micro. */
@Implements(AudioRecord::class)
class MicroSinPermiso {
    /**
     * Replaces AudioRecord's native setup with the parameter list the shadow is matched on.
     * Returning AudioRecord.ERROR leaves the recorder uninitialised.
     */
    @Implementation
    protected fun native_setup(
        a: Any?, b: Any?, c: IntArray?, d: Int, e: Int, f: Int, g: Int, h: IntArray?, i: android.os.Parcel?, j: Long, k: Int, l: Int,
    ): Int = AudioRecord.ERROR
}
