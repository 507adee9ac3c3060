/*
 * Host stand-in for the renderer page file:///android_asset/index_android.html, a JavaScript
 * slideshow engine that can't be had here (and Robolectric's WebView runs no JavaScript). This
 * WebView shadow answers the page protocol of XssRendererView as the page would, through the two
 * objects that the app registered with addJavascriptInterface: "xssJsObject" for status messages
 * and "xssMusic" for the music. Answers come later, as a page's do: on the main thread's queue,
 * but for the finalize answer, which the activity waits for on its main thread, and which so comes
 * from another thread. Registered for every run in robolectric.properties.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.draratro.xsp.XssMusic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Element;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(WebView.class)
public class EnginePageShadow extends ShadowWebView {
    private static final String PAGE = "file:///android_asset/index_android.html";

    private static final String CALL = "javascript: MSS.globals.getMessage('";

    private final Handler mMain = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (PAGE.equals(url)) {
            mMain.post(() -> page("onPageFinished"));
        } else if (url.startsWith(CALL)) {
            // getMessage('<command>', '<data>'); the data has its quotes and backslashes escaped
            String args = url.substring(CALL.length(), url.lastIndexOf("');"));
            int split = args.indexOf("', '");
            String command = args.substring(0, split);
            String data = args.substring(split + 4).replace("\\'", "'").replace("\\\\", "\\");
            message(command, data);
        }
    }

    private void message(String command, String data) {
        final XssMusic music = (XssMusic) getJavascriptInterface("xssMusic");
        switch (command) {
        case "command:initialize":
            // recipePath:width:height:fps
            String recipe = data.substring(0, data.lastIndexOf(':', data.lastIndexOf(':',
                    data.lastIndexOf(':') - 1) - 1));
            mMain.post(() -> {
                if (music.open(musicUrl(recipe))) {
                    page("onMessage", "status_renderer_ready", "");
                }
            });
            break;
        case "command:play":
            mMain.post(music::play);
            break;
        case "command:pause":
            mMain.post(music::pause);
            break;
        case "command:finalize":
            new Thread(() -> {
                music.close();
                page("onMessage", "status_finalize_finished", "");
            }).start();
            break;
        default:
            // status:sizeChanged and command:log need no answer
            break;
        }
    }

    private static String musicUrl(String recipe) {
        try {
            Element music = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(recipe)).getElementsByTagName("music").item(0);
            return music.getAttribute("url");
        } catch (Exception e) {
            return "";
        }
    }

    /** Calls a method of the page's bridge object xssJsObject, as the page's script does. */
    private void page(String method, String... args) {
        Object bridge = getJavascriptInterface("xssJsObject");
        if (bridge == null) {
            return;
        }
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method m = bridge.getClass().getMethod(method, types);
            m.setAccessible(true);
            m.invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
