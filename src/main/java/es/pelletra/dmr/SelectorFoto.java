/*
 * Lets a WebView page pick one image. onShowFileChooser keeps the page's callback and opens the
 * system content picker with request code 7021. The host activity must pass its activity result to
 * procesarResultado, which returns the chosen URI, or null if cancelled, and clears the callback.
 */
package es.pelletra.dmr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SelectorFoto extends WebChromeClient {

    private final Activity actividad;
    private ValueCallback<Uri[]> callback;

    public SelectorFoto(Activity actividad) {
        this.actividad = actividad;
    }

    @Override
    public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> valueCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {

        // A request still pending is answered with null first, so the earlier page call is not
        // left waiting.
        if (callback != null) callback.onReceiveValue(null);
        callback = valueCallback;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            // Request code matched in procesarResultado
            actividad.startActivityForResult(intent, 7021);
            return true;

        } catch (Exception e) {
            // Returning true after answering null still marks the request as handled.
            if (callback != null) callback.onReceiveValue(null);
            callback = null;
            return true;
        }
    }

    public void procesarResultado(int requestCode, int resultCode, Intent data) {

        // Results with other request codes, or with no pending callback, are ignored.
        if (requestCode == 7021 && callback != null) {

            Uri[] resultados = null;

            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    resultados = new Uri[]{uri};
                }
            }

            callback.onReceiveValue(resultados);
            callback = null;
        }
    }
}
