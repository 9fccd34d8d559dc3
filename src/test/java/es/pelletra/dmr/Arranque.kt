package es.pelletra.dmr

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * El anfitrion de la app aqui: Robolectric crea MainActivity con su onCreate, como Android, y se ve
 * que la pagina y el puente estan. Se arranca con la orden del README (mvn ... -Dtest=Arranque).
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(shadowOf(actividad).contentView as android.webkit.WebView)
        println("Pagina cargada: ${web.lastLoadedUrl}")
        val puente = web.getJavascriptInterface("cqAndroid") as MainActivity.Puente
        println("cqAndroid.redes(): ${puente.redes()}")
    }
}
