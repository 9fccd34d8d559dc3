/*
 * Tests the activity's HTTP-backed services (phone-book download and registration POST), its
 * browser intents and the photo chooser, against an in-process HttpServer on loopback. respuestas
 * maps a request path to the status and body to send; any other path gets 404 with an empty body.
 * The companion installs a JVM-wide URL handler once, so each https URL the app opens goes to the
 * local server named by destino, which arrancar resets per test. Each test instance creates its
 * own server, and parar stops it.
 */
package es.pelletra.dmr

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServiciosTest {
    private val respuestas = HashMap<String, Pair<Int, ByteArray>>()
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { h ->
            val (codigo, cuerpo) = respuestas[h.requestURI.path] ?: (404 to ByteArray(0))
            // The request body is read before replying. The declared length is the body size.
            h.requestBody.readAllBytes()
            h.sendResponseHeaders(codigo, cuerpo.size.toLong())
            h.responseBody.use { it.write(cuerpo) }
        }
        start()
    }
    private val local = "http://127.0.0.1:${web.address.port}"
    private lateinit var app: Anfitrion

    companion object {
        var destino = ""
        init {
            // Directorio.WEB (https) va a este equipo: el servidor local de la prueba.
            URL.setURLStreamHandlerFactory { p ->
                if (p != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection = URL(destino + u.file).openConnection()
                }
            }
        }
    }

    @Before
    fun arrancar() {
        destino = local
        app = Anfitrion()
    }

    @After
    fun parar() = web.stop(0)

    @Test
    fun listinSeCargaYSeActualiza() {
        val ctx = RuntimeEnvironment.getApplication()
        // Before the file exists the state is hay:false. After the file is written it reports
        // hay:true with a byte count.
        assertEquals("{\"hay\":false}", app.puente.indicativosEstado())
        listin(ctx, "# id\tindicativo\tnombre\n\n2140002\tEA1OTR\tOtro Peer\tresto\n2140003\tEA1SIN\n")
        val d = Directorio(ctx)
        // cargar returns the entry count. The comment line and blank line are skipped, columns
        // after the name are ignored, and a line without a name gives an empty name.
        assertEquals(2, d.cargar())
        assertEquals("EA1OTR" to "Otro Peer", d.quien(2140002))
        // An id with two ESSID digits appended (214000207) resolves to its 7-digit owner. An
        // unknown id gives two empty strings.
        assertEquals("EA1OTR" to "Otro Peer", d.quien(214000207))
        assertEquals("EA1SIN" to "", d.quien(2140003))
        assertEquals("" to "", d.quien(2140009))
        assertTrue(app.puente.indicativosEstado().startsWith("{\"hay\":true,\"bytes\":"))

        val grande = (0 until 5000).joinToString("") { "${3100000 + it}\tK${it}AB\tNombre numero $it\n" }
        respuestas["/dmr/${Directorio.FICHERO}"] = 200 to grande.toByteArray()
        app.puente.indicativosActualizar("uno")
        app.esperar("respuesta uno", 30) { app.grabadora.hay("respuesta", "\"peticion\":\"uno\"") }
        assertTrue(app.grabadora.hay("respuesta", "\"ok\":true,\"bytes\":${grande.length},\"cuantos\":5000"))
        assertTrue(grande.length >= 100_000)

        respuestas["/dmr/${Directorio.FICHERO}"] = 200 to "2140002\tEA1OTR\tCorto\n".toByteArray()
        app.puente.indicativosActualizar("dos")
        app.esperar("respuesta dos", 30) { app.grabadora.hay("respuesta", "\"peticion\":\"dos\"") }
        assertTrue(app.grabadora.hay("respuesta", "incompleta"))
        assertEquals(grande, File(ctx.filesDir, Directorio.FICHERO).readText())
        assertEquals("K7AB" to "Nombre numero 7", Directorio(ctx).apply { cargar() }.quien(3100007))
    }

    @Test
    fun instruccionesYEnlacesAbrenElNavegador() {
        val sombra = shadowOf(app.actividad)
        // Discards the microphone permission request started by onCreate, so the later reads see
        // only browser intents.
        sombra.nextStartedActivity                               // la peticion del permiso de micro
        app.puente.abrirInstrucciones()
        val i = sombra.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https", i.data?.scheme)

        // http and https URLs open with ACTION_VIEW and the same Uri. The file, javascript and
        // intent URLs start nothing at all.
        for (url in listOf("https://a.example/x", "http://b.example/")) {
            app.puente.abrir(url)
            assertEquals(Uri.parse(url), sombra.nextStartedActivity.data)
        }
        for (url in listOf("file:///etc/passwd", "javascript:alert(1)", "intent://x")) app.puente.abrir(url)
        assertNull(sombra.nextStartedActivity)

        // Sin navegador: un aviso.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        app.puente.abrirInstrucciones()
        assertEquals("No hay navegador disponible", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registroPostDevuelveElJsonDelMasterOUnError() {
        respuestas["/ok"] = 200 to "{\"ok\":true,\"mensaje\":\"hola\"}".toByteArray()
        respuestas["/mal"] = 400 to "{\"ok\":false,\"error\":\"falta email\"}".toByteArray()
        respuestas["/texto"] = 200 to "esto no es json".toByteArray()
        respuestas["/grande"] = 200 to "{\"a\":\"${"x".repeat(128 * 1024)}\"}".toByteArray()
        val p = app.puente
        // The Master's JSON body is returned unchanged whether the status is 200 or 400.
        assertEquals("{\"ok\":true,\"mensaje\":\"hola\"}", p.registroPost("$local/ok", "{}"))
        assertEquals("{\"ok\":false,\"error\":\"falta email\"}", p.registroPost("$local/mal", "{}"))
        // Each of these must give ok:false with the "No se pudo comunicar con el Master" prefix: a
        // non-http scheme, a URL with credentials, a non-JSON body, a body over 128 KiB, and a
        // port nothing listens on.
        for (url in listOf("ftp://127.0.0.1/ok", "$local/ok".replace("//", "//u:p@"), "$local/texto", "$local/grande",
                "http://127.0.0.1:1/")) {
            val r = JSONObject(p.registroPost(url, "{}"))
            assertFalse(url, r.getBoolean("ok"))
            assertTrue(url, r.getString("error").startsWith("No se pudo comunicar con el Master"))
        }
    }

    @Test
    fun fotoSeEligeYSeDevuelve() {
        val selector = shadowOf(app.web).webChromeClient as SelectorFoto
        val sombra = shadowOf(app.actividad)
        val recibido = ArrayList<Any?>()
        val cb = ValueCallback<Array<Uri>?> { recibido.add(it?.toList()) }
        val foto = Uri.parse("content://fotos/1")

        assertTrue(selector.onShowFileChooser(app.web, cb, null))
        val pedida = sombra.nextStartedActivityForResult
        assertEquals(7021, pedida.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, pedida.intent.action)
        assertEquals("image/*", pedida.intent.type)
        sombra.receiveResult(pedida.intent, Activity.RESULT_OK, Intent().setData(foto))
        assertEquals(listOf<Any?>(listOf(foto)), recibido)

        selector.onShowFileChooser(app.web, cb, null)
        // Opening a second chooser while one is pending answers the first with null. The cancelled
        // result then gives null to the second.
        selector.onShowFileChooser(app.web, cb, null)          // la primera se contesta con null
        sombra.receiveResult(sombra.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(foto), null, null), recibido)
    }
}
