package es.pelletra.dmr

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import es.pelletra.dmr.fec.Ambe
import es.pelletra.dmr.fec.Dmr
import es.pelletra.dmr.fec.EmbLc
import es.pelletra.dmr.fec.Homebrew
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadLocalRandom
import kotlin.concurrent.thread

/**
 * Motor de voz DMR sobre una red Homebrew, con vocoders propios para el AMBE.
 *  - Voz a 8000 Hz, 160 muestras (20 ms). Una rafaga de voz lleva 3 tramas de 20 ms.
 *  - Mientras emitimos NO decodificamos nuestro propio audio (anti eco).
 *
 * Version Android: el micro es AudioRecord, el altavoz es AudioTrack y los avisos
 * son alAvisar(evento, json).
 */
class Motor(private val ctx: Context) {

    // Mi contexto en la red.
    var indicativo = ""
    var dmrId = 0
    var srcId = 0
    var tg = 214999
    var ranura = 2
    var colorCode = 1

    // Avisos hacia la interfaz (estado, hablante, tx, log).
    var alAvisar: ((evento: String, json: String) -> Unit)? = null

    // Quien es quien por DMR ID, para poner identificativo y nombre en cada aviso.
    var directorio: Directorio? = null

    // Volumen del altavoz: 0.0 a 1.0.
    private var volumen = 1.0f
    fun ponerVolumen(v: Float) {
        volumen = v.coerceIn(0f, 1f)
        try { altavoz?.setVolume(volumen) } catch (_: Exception) {}
    }

    // Ganancia del micro ANTES de codificar en AMBE: 0.0 a 1.0.
    private var gananciaMic = 1.0f
    fun ponerGananciaMic(v: Float) { gananciaMic = v.coerceIn(0f, 1f) }

    fun avisar(que: String, json: String) { alAvisar?.invoke(que, json) }

    fun log(t: String, tipo: String = "") =
        avisar("log", """{"texto":${comillas(t)},"tipo":${comillas(tipo)}}""")

    /**
     * Backslashes are escaped first, so the ones added before quotes are not doubled. Line breaks
     * become spaces.
     */
    fun comillas(s: String) =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ") + "\""

    // ── Estado ──
    private var red: Homebrew? = null
    private var vocRx: Vocoder? = null     // decodifica lo que llega
    private var vocTx: Vocoder? = null     // codifica la voz del micro
    private var vivo = false
    private var transmitiendo = false
    private var seqTx = 0
    private var vseqTx = 0
    private var flujoTx: ByteArray? = null
    private var mediosTx: List<BooleanArray> = emptyList()
    private val mios = LinkedHashSet<String>()      // ids de los flujos que yo mando (anti eco)
    private val ambePendientes = ArrayList<ByteArray>()
    private val colaRx = LinkedBlockingQueue<ByteArray>(120)
    private var hiloRx: Thread? = null
    private var hiloSilencio: Thread? = null

    private var micro: AudioRecord? = null
    private var altavoz: AudioTrack? = null

    /** Conecta: registra en la red y deja los vocoders listos. */
    @Throws(IOException::class)
    fun conectar(host: String, puerto: Int, passphrase: String) {
        // Reconnecting first releases the previous network, threads, audio and vocoders.
        desconectar()
        vivo = true

        // Vocoder para decodificar lo que llega.
        vocRx = Vocoder(ctx).also { it.abrir() }

        // Codificador para nuestra voz, cebado antes de usarlo.
        vocTx = Vocoder(ctx).also { it.abrir(); it.cebarCodificador() }

        log("Vocoder propio listo (firmware: ${vocRx?.de ?: "?"}). No hace falta servidor.", "ok")

        abrirAltavoz()
        arrancarHiloRx()

        val cliente = Homebrew(host, puerto, passphrase, dmrId, indicativo).also {
            it.alCambiarEstado = { texto, on ->
                val clase = when { on -> "on"; texto.contains("Rechaz") -> "mal"; else -> "medio" }
                avisar("estado", """{"texto":${comillas(texto)},"clase":"$clase","conectado":$on}""")
                if (on) log("Dentro de la red. Escuchando el TG $tg.", "ok")
            }
            it.alRecibirVoz = { src, dst, slot, tipo, flujo, carga ->
                recibida(src, dst, slot, tipo, flujo, carga)
            }
        }
        cliente.conectar()
        // red is only set once conectar() returns, so it stays null if that call throws.
        red = cliente
    }

    fun desconectar() {
        vivo = false
        transmitiendo = false
        red?.desconectar(); red = null
        hiloRx?.interrupt(); hiloRx = null
        hiloSilencio?.interrupt(); hiloSilencio = null
        colaRx.clear()
        try { micro?.stop() } catch (_: Exception) {}
        micro?.release(); micro = null
        try { altavoz?.stop() } catch (_: Exception) {}
        altavoz?.release(); altavoz = null
        vocRx?.cerrar(); vocRx = null
        vocTx?.cerrar(); vocTx = null
        // Cleared so the first speaker after reconnecting is announced.
        ultimoFlujo = ""
    }

    private fun abrirAltavoz() {
        altavoz = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(MUESTREO)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(
                Math.max(AudioTrack.getMinBufferSize(MUESTREO, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), BYTES_TRAMA * 8)
            )
            .build()
        altavoz?.setVolume(volumen)
        altavoz?.play()
    }

    // ── Recepcion ──
    @Volatile private var ultimoAudio = 0L
    @Volatile var nivelRx = 0f; private set
    @Volatile var nivelMic = 0f; private set
    private var ultimoFlujo = ""     // para no repetir el aviso de identificativo

    /** Llega una rafaga del reflector: solo si es nuestro TG y ranura, fuera el eco. */
    fun recibida(src: Int, dst: Int, slot: Int, tipoTrama: Int, flujo: ByteArray, carga: ByteArray) {
        if (dst != tg || slot != ranura) return
        val idFlujo = hexFlujo(flujo)
        // Streams we sent ourselves are dropped, so our own voice is not played back.
        synchronized(mios) { if (idFlujo in mios) return }   // esto soy yo: ignorar
        if (idFlujo != ultimoFlujo) {
            ultimoFlujo = idFlujo
            val (call, nombre) = directorio?.quien(src) ?: ("" to "")
            // The call falls back to the numeric id when the directory has no entry.
            avisar("hablante", """{"call":${comillas(call.ifBlank { src.toString() })},"nombre":${comillas(nombre)},"id":$src,"propio":${src == srcId}}""")
        }
        // The header also refreshes the speaker and the timestamp before the voice check below.
        ultimoAudio = System.currentTimeMillis()
        // La cabecera (2) no lleva voz.
        if (tipoTrama == 2) return
        // offer() drops the payload when 120 are already queued, so the network callback never
        // blocks.
        colaRx.offer(carga)
    }

    private fun arrancarHiloRx() {
        hiloRx = thread(isDaemon = true, name = "cq-rx") {
            while (vivo) {
                val carga = try { colaRx.take() } catch (_: InterruptedException) { break }
                // La carga de la rafaga a 264 bits y sus tres tramas AMBE de 72: la
                // segunda va partida a los lados del hueco central de 48.
                val bits = BooleanArray(264)
                // Bits are read MSB first. A payload shorter than 33 bytes leaves the tail false.
                for (i in 0 until minOf(264, carga.size * 8))
                    bits[i] = (carga[i / 8].toInt() shr (7 - i % 8)) and 1 == 1
                for (trama in listOf(
                    bits.copyOfRange(0, 72),
                    bits.copyOfRange(72, 108) + bits.copyOfRange(156, 192),
                    bits.copyOfRange(192, 264))) {
                    // Cada trama de 72 bits pasa a 49 para el vocoder.
                    val pcm = try { vocRx?.decodificar(Ambe.de72a49(trama)) } catch (_: Exception) { null }
                    if (pcm != null) {
                        // Smoothed level. From 0 with a full-scale peak it goes 0.3, then 0.51.
                        nivelRx = nivelRx * 0.7f + pico(pcm) * 0.3f
                        try {
                            altavoz?.write(pcm, 0, pcm.size)
                        } catch (_: Exception) { }
                    }
                }
            }
        }
        // Limpia el identificativo del hablante cuando la emision se apaga (~1.2 s).
        hiloSilencio = thread(isDaemon = true, name = "cq-silencio") {
            while (vivo) {
                try { Thread.sleep(300) } catch (_: InterruptedException) { break }
                // The check runs every 300 ms, so the speaker clears 1.2 to 1.5 s after the last
                // burst.
                if (ultimoFlujo.isNotEmpty() && System.currentTimeMillis() - ultimoAudio > 1200) {
                    ultimoFlujo = ""
                    nivelRx = 0f
                    avisar("hablante", "null")
                }
            }
        }
    }

    fun pico(pcm: ByteArray): Float {
        var m = 0
        var i = 0
        while (i + 1 < pcm.size) {
            // 16-bit little-endian sample. toShort() restores the sign.
            val v = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort().toInt()
            val a = if (v < 0) -v else v
            if (a > m) m = a
            i += 2
        }
        // A sample of -32768 gives 32768 as Int, so the peak reaches exactly 1.0.
        return m / 32768f
    }

    // ── Transmision ──
    fun ptt(encender: Boolean) {
        // Repeated presses or releases in the same state do nothing.
        if (encender && !transmitiendo) empezarTx() else if (!encender && transmitiendo) acabarTx()
    }

    private fun empezarTx() {
        // Transmission only starts once the network reports us registered.
        if (red?.dentro != true) return
        transmitiendo = true
        // A new random 4-byte stream id for each transmission identifies our echo.
        flujoTx = ByteArray(4) { ThreadLocalRandom.current().nextInt(256).toByte() }
        synchronized(mios) {
            mios.add(hexFlujo(flujoTx!!))
            // Only the last 40 stream ids are kept. LinkedHashSet iterates in insertion order, so
            // the oldest one goes first.
            while (mios.size > 40) mios.remove(mios.iterator().next())
        }
        seqTx = 0
        vseqTx = 0
        synchronized(ambePendientes) { ambePendientes.clear() }
        mediosTx = mediosDeVoz()

        // Tres rafagas de cabecera antes del audio.
        val cab = Dmr.burstCabecera(srcId, tg)
        // Header bursts go before any voice. Each burst advances seqTx.
        repeat(3) { rafaga(33, cab) }

        arrancarMicro()
        // Sin micro, arrancarMicro deja transmitiendo a false: las cabeceras ya mandadas se
        // cierran con sus terminadores y la pagina sabe que no se emite.
        if (!transmitiendo) { acabarTx(); return }
        avisar("tx", """{"activo":true}""")
        log("Transmitiendo en el TG $tg")
    }

    private fun acabarTx() {
        transmitiendo = false
        try { micro?.stop() } catch (_: Exception) {}
        micro?.release(); micro = null

        val term = Dmr.burstTerminador(srcId, tg)
        // Con el mismo candado con el que el hilo del micro manda sus rafagas: ninguna sale
        // entre los terminadores ni despues de ellos.
        synchronized(ambePendientes) {
            repeat(2) { rafaga(34, term) }

            // Cleared only after the terminators, because rafaga sends nothing without a stream id.
            flujoTx = null
        }
        nivelMic = 0f
        avisar("tx", """{"activo":false}""")
        log("Fin de la transmision.", "")
    }

    /** Los 6 trozos centrales de 48 bits de una supertrama: la sincronia de voz y los EMB con el LC embebido. */
    private fun mediosDeVoz(): List<BooleanArray> {
        val lc = Dmr.hacerLc(srcId, tg)
        val emb = EmbLc.encode(lc)
        val medios = ArrayList<BooleanArray>()
        // The first burst of the superframe carries the voice sync pattern in its middle instead
        // of an EMB.
        medios.add(deTexto("011101010101111111010111110111110111010111110111"))
        // Fragment order for the four embedded LC pieces: first, continuation, continuation, last.
        val lcss = intArrayOf(1, 3, 3, 2)
        for (i in 0 until 4) {
            val m = emb(lcss[i])
            val t = BooleanArray(48)
            for (j in 0 until 8) t[j] = m[j]
            // Each EMB burst carries 8 EMB bits, then 32 bits of the embedded LC fragment, then
            // the other 8 EMB bits.
            for (j in 0 until 32) t[8 + j] = emb[i][j]
            for (j in 0 until 8) t[40 + j] = m[8 + j]
            medios.add(t)
        }
        // The sixth burst carries an EMB with LCSS 0, and its middle 32 bits stay zero.
        val m6 = emb(0)
        val t6 = BooleanArray(48)
        for (j in 0 until 8) t6[j] = m6[j]
        for (j in 0 until 8) t6[40 + j] = m6[8 + j]
        medios.add(t6)
        return medios
    }

    private fun deTexto(bits: String) = BooleanArray(bits.length) { bits[it] == '1' }

    private fun emb(lcss: Int): BooleanArray {
        // Colour code goes in the top four bits, a zero bit follows, then LCSS in the next two
        // bits. With colorCode 1 and lcss 1 this gives (8 or 1) shl 1 = 18 = 0x12. The second byte
        // starts at zero.
        val qr = intArrayOf(((colorCode shl 3 or lcss) shl 1), 0)
        Dmr.qrEncode(qr)
        val out = BooleanArray(16)
        // Only the first 16 bits are taken, MSB first from each byte.
        for (i in 0 until 16) out[i] = (qr[i / 8] shr (7 - i % 8)) and 1 == 1
        return out
    }

    private fun arrancarMicro() {
        val minimo = AudioRecord.getMinBufferSize(MUESTREO, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val ar = AudioRecord(
            MediaRecorder.AudioSource.MIC, MUESTREO, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, Math.max(minimo, 4096)
        )
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            log("No se pudo abrir el microfono. Mira los permisos.", "error")
            transmitiendo = false
            return
        }
        micro = ar
        ar.startRecording()
        thread(isDaemon = true, name = "cq-tx") {
            val buf = ByteArray(BYTES_TRAMA)
            while (transmitiendo) {
                // Lee exactamente una trama (160 muestras): un read() puede devolver
                // menos bytes de los pedidos.
                var leidos = 0
                while (leidos < BYTES_TRAMA && transmitiendo) {
                    val n = micro?.read(buf, leidos, BYTES_TRAMA - leidos) ?: break
                    if (n <= 0) break
                    leidos += n
                }
                // A short or failed read ends this capture thread.
                if (leidos < BYTES_TRAMA) break
                // With gain 1 the buffer is sent unchanged.
                if (gananciaMic != 1f) aplicarGanancia(buf)   // atenua antes del codec
                nivelMic = nivelMic * 0.7f + pico(buf) * 0.3f
                val ambe = try { vocTx?.codificar(buf) } catch (_: Exception) { null }
                if (ambe != null) synchronized(ambePendientes) {
                    ambePendientes.add(ambe)
                    // Three 20 ms frames make one 60 ms burst. A remainder under three waits, and
                    // the next transmission start clears it.
                    while (ambePendientes.size >= 3) {
                        val tres = ArrayList(ambePendientes.subList(0, 3))
                        repeat(3) { ambePendientes.removeAt(0) }
                        mandarVoz(tres)
                    }
                }
            }
        }
    }

    /** Aplica la ganancia al audio del micro en sitio, saturando a los extremos de 16 bits. */
    fun aplicarGanancia(buf: ByteArray) {
        var i = 0
        while (i + 1 < buf.size) {
            val v = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xff)).toShort().toInt()
            // Clamped to 16 bits. With gain 0.5 a sample of -32768 becomes -16384.
            val s = (v * gananciaMic).toInt().coerceIn(-32768, 32767)
            buf[i] = (s and 0xff).toByte()
            buf[i + 1] = ((s shr 8) and 0xff).toByte()
            i += 2
        }
    }

    /** Manda una rafaga de voz con tres tramas AMBE de 20 ms. */
    fun mandarVoz(tres: List<ByteArray>) {
        /** Mete n bits de la fuente en el destino a partir de un offset. */
        fun meter(dest: BooleanArray, destOff: Int, fuente: ByteArray, fuenteOff: Int, n: Int) {
            for (j in 0 until n) {
                val bit = (fuente[(fuenteOff + j) / 8].toInt() shr (7 - (fuenteOff + j) % 8)) and 1 == 1
                dest[destOff + j] = bit    // SIN invertir al codificar en TX
            }
        }

        if (mediosTx.isEmpty()) return
        // vseqTx is always 0..5, which matches the six entries built by mediosDeVoz.
        val medios = mediosTx[vseqTx]
        // Las tres tramas de 49 bits pasan a 72.
        val a = tres.map { Ambe.de49a72(it) }
        val bits = BooleanArray(264)
        // Trama 1, primera mitad de la 2, los 48 bits del medio, la otra mitad
        // de la 2 y la trama 3.
        meter(bits, 0, a[0], 0, 72)
        meter(bits, 72, a[1], 0, 36)
        for (i in 0 until 48) bits[108 + i] = medios[i]
        meter(bits, 156, a[1], 36, 36)
        meter(bits, 192, a[2], 0, 72)
        val ambe = ByteArray(33)
        // Repacked MSB first: bit i lands in byte i/8 under mask 0x80 shr (i%8).
        for (i in 0 until 264) if (bits[i]) ambe[i / 8] = (ambe[i / 8].toInt() or (0x80 shr (i % 8))).toByte()
        // The first burst of each six-burst superframe goes out with 0x10. Bursts 2 to 6 go out
        // with their position 1 to 5. The next line wraps vseqTx back to 0 after 5.
        rafaga(vseqTx.let { if (it == 0) 0x10 else it }, ambe)   // A al abrir la supertrama
        vseqTx = (vseqTx + 1) % 6
    }

    private fun rafaga(bits: Int, carga33: ByteArray) {
        // With no stream open, nothing is sent and seqTx does not move.
        val f = flujoTx ?: return
        red?.mandarRafaga(seqTx, srcId, tg, ranura, bits, f, carga33)
        // The sequence wraps from 255 to 0.
        seqTx = (seqTx + 1) and 0xff
    }

    private fun hexFlujo(b: ByteArray): String {
        val sb = StringBuilder()
        // Two lowercase hex digits per byte, so 0x0A becomes "0a".
        for (x in b) sb.append(Character.forDigit((x.toInt() and 0xff) ushr 4, 16)).append(Character.forDigit(x.toInt() and 0xf, 16))
        return sb.toString()
    }

    companion object {
        const val MUESTREO = 8000
        const val MUESTRAS_TRAMA = 160
        /**
         * 160 samples × 2 bytes = 320 bytes per 20 ms frame.
         */
        const val BYTES_TRAMA = MUESTRAS_TRAMA * 2
    }
}
