/*
 * Checks under Robolectric that MainActivity starts with the bundled page, the photo chooser,
 * keep-screen-on and a microphone permission request, and that the page and the activity agree on
 * the bridge methods. Each test builds its own Anfitrion, which runs onCreate and swaps in the
 * recording WebView. The phone-book file is written before that, so the activity's start-up load
 * can find it. The settings test calls ajustesGuardar, ajustesLeer and idConEssid directly on the
 * bridge object.
 */
package es.pelletra.dmr

import android.Manifest
import android.view.WindowManager
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaginaTest {

    @Test
    fun arrancaConLaPaginaElPuenteYLasRedes() {
        // Written before Anfitrion is created, so the activity's own load at start-up reads this
        // file and quien can resolve 2140002 below.
        listin(RuntimeEnvironment.getApplication(), "2140002\tEA1OTR\tOtro\n")
        val app = Anfitrion()
        val web = shadowOf(app.web)
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(web.webChromeClient is SelectorFoto)
        assertTrue(app.actividad.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(app.actividad).lastRequestedPermission.requestedPermissions)
        val directorio = campo(app.actividad, "directorio").get(app.actividad) as Directorio
        // Loading is waited for rather than assumed finished after setup. esperar idles the main
        // looper every 20 ms and fails after 10 seconds.
        app.esperar("listin cargado") { directorio.quien(2140002).first == "EA1OTR" }
        // The first network in the activity's list is pinned here: loopback host, default
        // talkgroup 214999 and the registration URL.
        val red = JSONArray(app.puente.redes()).getJSONObject(0)
        assertEquals("127.0.0.1", red.getString("host"))
        assertEquals(214999, red.getInt("tgPorDefecto"))
        assertEquals("http://127.0.0.1:8080/registro", red.getString("registro"))
    }

    @Test
    fun laPaginaSoloLlamaAlPuenteDeclarado() {
        val html = RuntimeEnvironment.getApplication().assets.open("index.html").bufferedReader().readText()
        val declarados = MainActivity.Puente::class.java.methods
            .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.map { it.name }.toSet()
        // Every call of the form A.name( in the page is collected, and the set must equal the
        // @JavascriptInterface methods exactly. A declared method the page never calls fails just
        // as a call to an undeclared one does.
        val llamados = Regex("""\bA\.(\w+)\(""").findAll(html).map { it.groupValues[1] }.toSet()
        assertEquals(declarados, llamados)
        assertTrue("window.cqDesdeAndroid = function (que, datos)" in html)
        // Confirms that A is the page's alias for cqAndroid, so the regex above is looking at
        // bridge calls.
        assertTrue("var A = window.cqAndroid;" in html)
    }

    @Test
    fun ajustesEIdConEssid() {
        val p = Anfitrion().puente
        assertEquals("{}", p.ajustesLeer())
        p.ajustesGuardar("""{"dmrId":"2140001","essid":"07","callsign":"EA1ABC","slot":1,"colorCode":3}""")
        assertEquals("EA1ABC", org.json.JSONObject(p.ajustesLeer()).getString("callsign"))
        p.ajustesGuardar("esto no es json")
        assertEquals("{}", p.ajustesLeer())

        // The ESSID digits are appended to a 7-digit id: 2140001 with "07" gives 214000107. Spaces
        // are trimmed and non-digits dropped ("E-123" gives 123, so 214000123). An empty ESSID
        // keeps the id, and an 8-digit id ignores the ESSID. A non-numeric id or bad JSON gives 0.
        assertEquals(214000107, p.idConEssid("""{"dmrId":"2140001","essid":"07"}"""))
        assertEquals(214000123, p.idConEssid("""{"dmrId":" 2140001 ","essid":"E-123"}"""))
        assertEquals(2140001, p.idConEssid("""{"dmrId":"2140001","essid":""}"""))
        assertEquals(21400011, p.idConEssid("""{"dmrId":"21400011","essid":"07"}"""))
        assertEquals(0, p.idConEssid("""{"dmrId":"EA1ABC"}"""))
        assertEquals(0, p.idConEssid("no es json"))
    }
}
