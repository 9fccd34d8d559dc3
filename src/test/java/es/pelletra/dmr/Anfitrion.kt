package es.pelletra.dmr

import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** La WebView de la actividad, que apunta cada evento que MainActivity manda a la vista. */
class Grabadora(ctx: Context) : WebView(ctx) {
    val eventos = CopyOnWriteArrayList<String>()
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { eventos.add(script) }
    fun hay(que: String, texto: String = "") = eventos.any { "cqDesdeAndroid('$que'" in it && texto in it }
}

/** Crea MainActivity como Android (onCreate de verdad) y da su puente cqAndroid y sus eventos. */
class Anfitrion {
    val actividad: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = shadowOf(actividad).contentView as WebView
    val puente = shadowOf(web).getJavascriptInterface("cqAndroid") as MainActivity.Puente
    val grabadora = Grabadora(actividad).also {
        campo(actividad, "web").set(actividad, it)
    }

    /** Espera a que se cumpla, atendiendo el hilo principal (donde llegan los eventos). */
    fun esperar(que: String, segundos: Int = 10, cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + segundos * 1000
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("no llego: $que")
    }
}

/** El Master de stubs/ en puertos libres de 127.0.0.1, como lo arranca su orden del README. */
class MasterDePrueba(val clave: String = "passw0rd") : AutoCloseable {
    val udp = DatagramSocket(0).use { it.localPort }
    val http = ServerSocket(0).use { it.localPort }
    val lineas = CopyOnWriteArrayList<String>()
    private val proceso = ProcessBuilder("java", "stubs/master/Master.java", "$udp", clave, "$http")
        .redirectErrorStream(true).start()

    init {
        Thread { runCatching { proceso.inputStream.bufferedReader().forEachLine { lineas.add(it) } } }.apply { isDaemon = true }.start()
        val fin = System.currentTimeMillis() + 30_000
        while (lineas.none { it.startsWith("master:") }) {
            if (System.currentTimeMillis() > fin || !proceso.isAlive) fail("el master no arranca: $lineas")
            Thread.sleep(50)
        }
    }

    override fun close() { proceso.destroy() }
}

/** El campo privado [nombre] de [o], declarado en [clase]. */
fun campo(o: Any, nombre: String, clase: Class<*> = o.javaClass): java.lang.reflect.Field =
    clase.getDeclaredField(nombre).apply { isAccessible = true }

fun listin(ctx: Context, texto: String) = File(ctx.filesDir, Directorio.FICHERO).writeText(texto)

/** 49 bits de voz de prueba, el 48 puesto (bit alto del septimo byte). */
val AMBE_PRUEBA = byteArrayOf(0x5A, 0x0F, 0xC3.toByte(), 0x96.toByte(), 0x3C, 0xE1.toByte(), 0x80.toByte())

/** El bit i de b, el primero el alto de cada byte. */
fun bit(b: ByteArray, i: Int) = (b[i / 8].toInt() shr (7 - i % 8)) and 1

fun bits(b: ByteArray) = List(8 * b.size) { bit(b, it) == 1 }
