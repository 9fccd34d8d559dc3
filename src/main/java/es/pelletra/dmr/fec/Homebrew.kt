package es.pelletra.dmr.fec

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.security.MessageDigest

/**
 * Cliente del protocolo homebrew (DMRD) que se presenta ante el servidor como un repetidor.
 *
 * Manda "RPTL" con el Radio-ID; con el primer "RPTACK" toma el reto de 4 bytes y
 * responde "RPTK" con el SHA-256 de reto+clave; con el siguiente "RPTACK" manda los
 * datos del equipo ("RPTC") y queda dentro.
 */
class Homebrew(
    private val host: String, private val puerto: Int, private val passphrase: String,
    private val dmrId: Int, private val indicativo: String,
) {
    var dentro = false
        private set

    var alCambiarEstado: ((texto: String, activo: Boolean) -> Unit)? = null
    var alRecibirVoz: ((src: Int, dst: Int, ranura: Int, tipo: Int, flujo: ByteArray, carga33: ByteArray) -> Unit)? = null

    private var sock: DatagramSocket? = null
    private var reto: ByteArray? = null

    /**
     * Big-endian: 0x0012D687 gives 00 12 D6 87.
     */
    private fun intToBytes(v: Int): ByteArray = byteArrayOf(
        ((v shr 24) and 0xFF).toByte(), ((v shr 16) and 0xFF).toByte(),
        ((v shr 8) and 0xFF).toByte(), (v and 0xFF).toByte(),
    )

    /**
     * Fixed-width field: longer text is cut at n bytes and shorter text is padded with spaces.
     */
    private fun campo(t: String, n: Int): ByteArray {
        val b = t.toByteArray(Charsets.US_ASCII)
        return ByteArray(n) { if (it < b.size) b[it] else ' '.code.toByte() }
    }

    /**
     * Does nothing without a socket, and send errors are swallowed; it tells whether the packet
     * left, so that conectar can report a login that never went out.
     */
    private fun enviar(datos: ByteArray): Boolean {
        val s = sock ?: return false
        try {
            s.send(DatagramPacket(datos, datos.size, InetAddress.getByName(host), puerto))
        } catch (_: Exception) { return false }
        return true
    }

    fun conectar() {
        try { sock = DatagramSocket() } catch (e: SocketException) {
            dentro = false
            alCambiarEstado?.invoke("No se pudo abrir el puerto UDP: ${e.message}", false)
            return
        }
        // A null reto makes the next RPTACK be taken as the challenge.
        reto = null
        dentro = false
        // Cada hilo sigue solo mientras su socket es el actual, asi que un conectar nuevo no hereda
        // los hilos del anterior.
        val s = sock!!
        Thread { escuchar(s) }.apply { isDaemon = true }.start()
        Thread {
            try { mantener(s) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }.apply { isDaemon = true }.start()
        if (!enviar("RPTL".toByteArray(Charsets.UTF_8) + intToBytes(dmrId)))
            alCambiarEstado?.invoke("No se pudo mandar el login a $host:$puerto", false)
    }

    fun desconectar() {
        dentro = false
        // RPTCL has to go before close, since enviar does nothing once sock is null.
        enviar("RPTCL".toByteArray(Charsets.UTF_8) + intToBytes(dmrId))
        sock?.close()
        sock = null
    }

    private fun datosDelEquipo(): ByteArray {
        val ind = indicativo.ifBlank { "ESTACION" }
        return "RPTC".toByteArray(Charsets.UTF_8) +
            intToBytes(dmrId) +
            campo(ind, 8) + campo("446006250", 9) + campo("446006250", 9) +
            campo("01", 2) + campo("01", 2) + campo("+00.0000", 8) + campo("+000.0000", 9) +
            campo("000", 3) + campo("ESTACION DMR", 20) + campo(ind, 19) + campo("4", 1) +
            campo("https://estacion.example", 124) + campo("ESTACION-DMR", 40) + campo("v1.0", 40)
    }

    private fun handleAck(d: ByteArray) {
        if (reto == null) {
            // The challenge is bytes 6–9. A shorter ACK makes copyOfRange throw, and escuchar
            // swallows that.
            reto = d.copyOfRange(6, 10)
            val md = MessageDigest.getInstance("SHA-256")
            md.update(reto)
            md.update(passphrase.toByteArray(Charsets.US_ASCII))
            enviar("RPTK".toByteArray(Charsets.UTF_8) + intToBytes(dmrId) + md.digest())
        } else if (!dentro) {
            enviar(datosDelEquipo())
            dentro = true
            alCambiarEstado?.invoke("Conectado", true)
        }
    }

    private fun escuchar(s: DatagramSocket) {
        val buf = ByteArray(2048)
        while (sock === s) {
            try {
                val p = DatagramPacket(buf, buf.size)
                s.receive(p)
                val d = buf.copyOf(p.length)
                if (d.size >= 6 && String(d, 0, 6) == "RPTACK") handleAck(d)
                else if (d.size >= 6 && String(d, 0, 6) == "MSTNAK") {
                    // Clearing reto makes the following RPTACK start the challenge step again.
                    dentro = false; reto = null
                    alCambiarEstado?.invoke("Rechazado", false)
                } else if (d.size >= 20 && String(d, 0, 4) == "DMRD") {
                    handleVoice(d)
                }
            } catch (_: Exception) {
                // Closing the socket makes receive throw, and the loop stops only once sock is
                // no longer this thread's socket.
                if (sock !== s) break
            }
        }
    }

    private fun handleVoice(d: ByteArray) {
        // Layout: 5–7 source, 8–10 destination, 15 flags, 16–19 stream ID, 20–52 the 33-byte
        // payload. Flags 0xA0 give slot 2 and type 2.
        if (d.size < 53) return
        val src = (((d[5].toInt() and 0xFF) shl 16) or ((d[6].toInt() and 0xFF) shl 8) or (d[7].toInt() and 0xFF))
        val dst = (((d[8].toInt() and 0xFF) shl 16) or ((d[9].toInt() and 0xFF) shl 8) or (d[10].toInt() and 0xFF))
        val bits = d[15].toInt() and 0xFF
        val ranura = if ((bits and 0x80) != 0) 2 else 1
        val tipo = (bits and 0x30) shr 4
        val stream = d.copyOfRange(16, 20)
        val carga33 = d.copyOfRange(20, 53)
        alRecibirVoz?.invoke(src, dst, ranura, tipo, stream, carga33)
    }

    private fun mantener(s: DatagramSocket) {
        // Because ultimo starts at 0, the first ping goes out within a second of getting in, and
        // after that at most one every 5 s.
        var ultimo = 0L
        while (sock === s) {
            Thread.sleep(1000)
            if (dentro) {
                val ahora = System.currentTimeMillis()
                if (ahora - ultimo >= 5000) {
                    enviar("RPTPING".toByteArray(Charsets.UTF_8) + intToBytes(dmrId))
                    ultimo = ahora
                }
            }
        }
    }

    fun mandarRafaga(
        seq: Int, src: Int, dst: Int, ranura: Int, bits: Int,
        flujo: ByteArray, carga33: ByteArray,
    ) {
        // Any ranura other than 2 means slot 1, but bit 7 set in bits also marks slot 2. seq keeps
        // only its low 8 bits.
        val bits0 = if (ranura == 2) 0x80 else 0x00
        val hdr = "DMRD".toByteArray(Charsets.UTF_8) + byteArrayOf((seq and 0xFF).toByte()) +
            Dmr.b3(src) + Dmr.b3(dst) + intToBytes(dmrId)
        enviar(hdr + byteArrayOf((bits0 or bits).toByte()) + flujo + carga33 + ByteArray(2))
    }
}
