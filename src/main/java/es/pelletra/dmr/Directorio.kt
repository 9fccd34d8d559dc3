package es.pelletra.dmr

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// === DIRECTORIO - el listin de quien es quien del DMR ===
class Directorio(private val ctx: Context) {
    companion object {
        const val WEB = "https://listin-dmr.example"
        const val FICHERO = "DMRIds-full.dat"
    }

    // id -> (segunda columna, tercera columna) del fichero, todo en memoria.
    private var ids: HashMap<Int, Pair<String, String>> = hashMapOf()

    private fun ruta() = File(ctx.filesDir, FICHERO)

    // Lee el fichero y lo deja en memoria. Devuelve cuantos indicativos lleva.
    // Cada linea es id<TAB>nombre[<TAB>resto]; se saltan las vacias y las que
    // empiezan por '#'.
    fun cargar(): Int {
        val f = ruta()
        if (!f.exists()) return 0
        val nueva = HashMap<Int, Pair<String, String>>(400_000)
        try {
            f.bufferedReader(Charsets.UTF_8).useLines { lineas ->
                for (ln in lineas) {
                    if (ln.isEmpty() || ln[0] == '#') continue
                    val t = ln.split(Regex("\\t"))
                    if (t.size < 2) continue
                    // Ids that are not numeric or overflow Int are skipped.
                    val num = t[0].toIntOrNull() ?: continue
                    // A repeated id keeps the last line read; columns after the third are dropped.
                    nueva[num] = Pair(t[1], if (t.size > 2) t[2] else "")
                }
            }
            // The map is swapped only after the whole file is read, so a read error keeps the
            // previous entries and just returns 0.
            ids = nueva
            return nueva.size
        } catch (_: Exception) {
            return 0
        }
    }

    // Quien es este ID. Si tiene mas de siete cifras probamos tambien sin los dos
    // ultimos digitos. Si no hay nada, devolvemos vacio.
    fun quien(n: Int): Pair<String, String> {
        ids[n]?.let { return it }
        // Eight or more digits: drop the last two and retry, e.g. 21412345 is looked up as 214123.
        if (n > 9_999_999) ids[n / 100]?.let { return it }
        return Pair("", "")
    }

    fun estado(): String {
        val f = ruta()
        // A zero-length file is reported the same as no file.
        return if (f.exists() && f.length() != 0L)
            """{"hay":true,"bytes":${f.length()},"fecha":${f.lastModified()}}"""
        else """{"hay":false}"""
    }

    // ============================================================
    // Traer el listin ahora. Lo bajamos TAL CUAL del servidor, lo guardamos y lo
    // volvemos a cargar. Vuelve con un JSON que cuenta como ha ido.
    fun actualizar(): String {
        val f = ruta()
        // Downloading into a side file means a failed transfer never touches the current listin.
        val tmp = File(ctx.filesDir, "$FICHERO.bajando")
        return try {
            val c = URL("$WEB/dmr/$FICHERO").openConnection() as HttpURLConnection
            c.connectTimeout = 20000
            c.readTimeout = 120000
            c.instanceFollowRedirects = true
            // Sin leer la respuesta, disconnect() suelta el socket.
            if (c.responseCode != 200)
                return run { c.disconnect(); """{"ok":false,"error":"el servidor contesto ${c.responseCode}"}""" }
            c.inputStream.use { ins ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = ins.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                    }
                }
            }
            // Si llega con menos de 100.000 bytes lo damos por incompleto; no
            // quemamos el listin bueno que ya teniamos por ese fichero.
            if (tmp.length() < 100_000)
                return run { tmp.delete(); """{"ok":false,"error":"la lista llego incompleta"}""" }
            if (f.exists()) f.delete()
            tmp.renameTo(f)
            val cuantos = cargar()
            """{"ok":true,"bytes":${f.length()},"cuantos":$cuantos}"""
        } catch (e: Exception) {
            // Removes any partial download so the next attempt starts clean.
            tmp.delete()
            """{"ok":false,"error":"${(e.message ?: "no hay conexion").replace("\"", "'")}"}"""
        }
    }
}
