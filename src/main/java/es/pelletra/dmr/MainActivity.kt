/*
 * Shows one WebView with a page bundled in the app's assets and links it both ways to a Motor and
 * a Directorio. The page calls into the inner Puente object, which is registered for JavaScript as
 * cqAndroid, and events come back through aPantalla, which calls window.cqDesdeAndroid. Settings
 * are kept as a single JSON string in private shared preferences: ajustes reads it and the page
 * writes it through Puente. Connecting merges those settings with the chosen network object, fills
 * in the Motor's fields, and then runs Motor.conectar on a daemon thread. The directory also loads
 * on its own daemon thread at startup.
 */
package es.pelletra.dmr

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

import org.json.JSONException
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var motor: Motor
    private lateinit var directorio: Directorio
    /**
     * This is nullable because it is only created during the WebView setup in onCreate. The safe
     * call in onActivityResult ignores any result that arrives before then.
     */
    private var selectorFoto: SelectorFoto? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to the selector, which also serves as the WebView's
        // chrome client.
        selectorFoto?.procesarResultado(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        directorio = Directorio(this)
        motor = Motor(this)

        // Motor -> vista
        motor.directorio = directorio
        // The callback is set here, before any Puente call can start a connection, so every Motor
        // event reaches the page.
        motor.alAvisar = { que, json -> aPantalla(que, json) }

        // Carga el directorio en segundo plano.
        thread(isDaemon = true) { directorio.cargar() }

        // Pantalla siempre encendida
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // JavaScript must be on for the cqAndroid bridge. With the gesture requirement off, the
        // page can play audio without a tap. The bridge is added before loadUrl so the page's
        // scripts can find it.
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            setBackgroundColor(0xFF0B0F14.toInt())
            addJavascriptInterface(Puente(), "cqAndroid")
            selectorFoto = SelectorFoto(this@MainActivity).also { webChromeClient = it }
            loadUrl("file:///android_asset/index.html")
        }
        setContentView(web)

        // Permiso de micrófono para la voz
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    override fun onDestroy() {
        // The Motor is disconnected before super.onDestroy, while the activity is still alive.
        motor.desconectar()
        super.onDestroy()
    }

    /** Envía un evento a la vista (lo recibe la interfaz de index.html). */
    fun aPantalla(que: String, json: String) {
        // evaluateJavascript must run on the UI thread, but callers include the Motor callback and
        // daemon threads. que goes inside single quotes and json is inserted raw as a script
        // expression, so json must be valid JSON. The leading window.cqDesdeAndroid check skips
        // the call if the page has not defined its handler yet.
        runOnUiThread {
            web.evaluateJavascript("window.cqDesdeAndroid && window.cqDesdeAndroid('$que', $json)", null)
        }
    }

    /** Ajustes guardados por la vista. */
    fun ajustes(): JSONObject {
        // A missing key gives "{}", and stored text that does not parse gives an empty object, so
        // callers always get a JSONObject.
        val s = getSharedPreferences("pelletra", MODE_PRIVATE).getString("ajustes", "{}") ?: "{}"
        return try { JSONObject(s) } catch (_: Exception) { JSONObject() }
    }

    /** Añade al DMR ID los dos últimos dígitos del ESSID (solo para IDs de hasta 7 cifras). */
    fun idConEssid(dmrId: String, essid: String?): Int {
        // A non-numeric ID returns 0, which conectar treats as a missing ID. IDs above 9999999 are
        // returned unchanged. Example: dmrId "2140001" with essid "E-07" keeps the digits "07",
        // giving 7 and then 214000107. A null essid or one with no digits returns the bare ID.
        val b = dmrId.trim().toIntOrNull() ?: return 0
        if (b > 9999999) return b
        val s = (essid ?: "").filter(Char::isDigit)
        if (s.isEmpty()) return b
        val sid = s.toInt() % 100
        return b * 100 + sid
    }

    // --------- Puente JavaScript -> Kotlin -----------
    inner class Puente {

        @JavascriptInterface
        fun redes(): String = assets.open("redes.json").use { it.readBytes().toString(Charsets.UTF_8) }

        @JavascriptInterface
        fun ajustesLeer(): String = ajustes().toString()

        @JavascriptInterface
        fun ajustesGuardar(json: String): String {
            // The text is stored as given, without parsing. If it is not valid JSON, ajustes later
            // falls back to an empty object. apply writes asynchronously.
            getSharedPreferences("pelletra", MODE_PRIVATE).edit().putString("ajustes", json).apply()
            return "{\"ok\":true}"
        }

        @JavascriptInterface
        fun idConEssid(json: String): Int {
            val o = try { JSONObject(json) } catch (e: JSONException) {
                return 0
            }
            // optString returns "" for a missing dmrId, which produces 0.
            return this@MainActivity.idConEssid(o.optString("dmrId"), o.optString("essid"))
        }

        // Reúne los datos y arranca el motor para conectar.
        @JavascriptInterface
        fun conectar(json: String): String {
            val o = try { JSONObject(json) } catch (e: JSONException) {
                return "{\"ok\":false,\"error\":\"Datos de conexion invalidos.\"}"
            }
            val red = o.optJSONObject("red") ?: return "{\"ok\":false,\"error\":\"Elige una red.\"}"
            val ajustes = ajustes()
            val dmrId = ajustes.optString("dmrId").trim().toIntOrNull() ?: 0
            if (dmrId == 0) return "{\"ok\":false,\"error\":\"Falta tu DMR ID. Ponlo en Ajustes.\"}"

            // If no essid is stored, "01" is used, so a 7-digit ID such as 2140001 becomes
            // 214000101. srcId keeps the bare ID.
            motor.dmrId = this@MainActivity.idConEssid(dmrId.toString(), ajustes.optString("essid", "01"))
            motor.srcId = dmrId
            motor.indicativo = ajustes.optString("callsign").uppercase()
            // The talkgroup comes from the request, then from the network's tgPorDefecto, and
            // otherwise defaults to 214999.
            motor.tg = o.optInt("tg", red.optInt("tgPorDefecto", 214999))
            // Timeslot y ColorCode por red, salvo sobre-escritura global en Ajustes.
            motor.ranura = if (ajustes.optInt("slot", 0) != 0) ajustes.optInt("slot") else red.optInt("slot", 2)
            motor.colorCode = if (ajustes.optInt("colorCode", 0) != 0) ajustes.optInt("colorCode") else red.optInt("colorCode", 1)

            // The method returns ok as soon as this thread starts, so ok only means the attempt
            // was launched. A failure is reported later through the estado and log events. Double
            // quotes in the message are swapped for single quotes so the hand-built JSON still
            // parses.
            thread(isDaemon = true) {
                try {
                    motor.conectar(red.optString("host"), red.optInt("puerto", 62031), red.optString("passphrase"))
                } catch (e: Exception) {
                    aPantalla("estado", "{\"texto\":\"Sin conectar\",\"clase\":\"mal\",\"conectado\":false}")
                    aPantalla("log", "{\"texto\":\"No se pudo arrancar: ${(e.message ?: "").replace("\"", "'")}\",\"tipo\":\"mal\"}")
                }
            }
            return "{\"ok\":true}"
        }

        // Abre las instrucciones de conexión en el navegador del sistema.
        @JavascriptInterface
        fun abrirInstrucciones() {
            runOnUiThread {
                // If no app can handle ACTION_VIEW, a short toast is shown instead of throwing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://instrucciones.example/"))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, "No hay navegador disponible", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Envía un POST JSON al Master y devuelve su respuesta JSON (o un error en JSON).
        @JavascriptInterface
        fun registroPost(url: String, cuerpo: String): String {
            // This is declared outside the try so the finally block can disconnect it on every
            // path.
            var conexion: HttpURLConnection? = null
            return try {
                val destino = URL(url)
                val esquema = destino.protocol
                // Only http and https URLs without user info get through. Anything else throws an
                // IOException, which the catch turns into an error JSON.
                if (!"http".equals(esquema, true) && !"https".equals(esquema, true)) {
                    throw IOException("Protocolo no permitido")
                }
                if (destino.userInfo != null) throw IOException("URL no permitida")
                conexion = (destino.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 10000
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
                }
                val codigo = conexion.responseCode
                // For status 400 and above the error stream is read instead, so the Master's error
                // body still reaches the page. A null stream raises an IOException.
                val datos = (if (codigo >= 400) conexion.errorStream else conexion.inputStream)?.use { entrada ->
                    val bloque = ByteArray(4096)
                    var total = 0
                    val salida = ByteArrayOutputStream()
                    while (true) {
                        val leidos = entrada.read(bloque)
                        if (leidos < 0) break
                        total += leidos
                        // The total is checked before writing, so a response over 131072 bytes is
                        // rejected instead of buffered.
                        if (total > 128 * 1024) throw IOException("Respuesta demasiado grande")
                        salida.write(bloque, 0, leidos)
                    }
                    salida.toByteArray()
                } ?: throw IOException("Respuesta vacía del Master (HTTP $codigo)")
                val texto = String(datos, Charsets.UTF_8)
                // This parse only validates the body; the original text is returned unchanged. A
                // body that is not JSON falls through to the catch.
                JSONObject(texto)
                texto
            } catch (e: Exception) {
                // The error is built with JSONObject so that quotes in the exception message are
                // escaped.
                JSONObject().apply {
                    put("ok", false)
                    put("error", "No se pudo comunicar con el Master: ${e.message}")
                }.toString()
            } finally {
                conexion?.disconnect()
            }
        }

        @JavascriptInterface
        fun desconectar(): String {
            motor.desconectar()
            return "{\"ok\":true}"
        }

        @JavascriptInterface
        fun cambiarTg(tg: Int): String {
            // Only the Motor field is set, on the bridge thread.
            motor.tg = tg
            return "{\"ok\":true}"
        }

        @JavascriptInterface
        fun ptt(encender: Boolean): String {
            motor.ptt(encender)
            return "{\"ok\":true}"
        }

        @JavascriptInterface
        fun volumen(v: Double) { motor.ponerVolumen(v.toFloat()) }

        @JavascriptInterface
        fun gananciaMic(v: Double) { motor.ponerGananciaMic(v.toFloat()) }

        @JavascriptInterface
        fun niveles(): String = "{\"rx\":${motor.nivelRx},\"mic\":${motor.nivelMic}}"

        @JavascriptInterface
        fun indicativosEstado(): String = directorio.estado()

        @JavascriptInterface
        fun indicativosActualizar(peticion: String) {
            // The result arrives asynchronously as a "respuesta" event tagged with peticion so the
            // page can match it to its request. valor is inserted raw, so it must already be JSON
            // text.
            thread(isDaemon = true) {
                val valor = directorio.actualizar()
                aPantalla("respuesta", "{\"peticion\":\"$peticion\",\"valor\":$valor}")
            }
        }

        @JavascriptInterface
        fun abrir(url: String) {
            // Solo enlaces http(s) al navegador.
            if (url.startsWith("https://") || url.startsWith("http://")) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) { /* no hay navegador */ }
            }
        }
    }
}
