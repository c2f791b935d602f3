/*
 * Stand-in for the WebView engine (the system's Chromium provider), which the Robolectric host
 * lacks: a provider whose one working part is the static parseFileChooserResult, so that
 * WebChromeClient.FileChooserParams.parseResult hands the page the files picked in a chooser.
 */
package webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public final class WebViewEngineStub {

    private WebViewEngineStub() {}

    public static void install() throws ReflectiveOperationException {
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                WebViewEngineStub.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult")
                        ? parse((Integer) args[0], (Intent) args[1]) : null);
        Object provider = Proxy.newProxyInstance(WebViewEngineStub.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    /** The picked files of a chooser's answer; null when it was cancelled or picked nothing. */
    private static Uri[] parse(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() != null ? new Uri[]{data.getData()} : null;
    }
}
