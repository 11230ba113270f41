package pl.melterel.template;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView has no engine, which would take the frame its parent lays it out in, so it
 * keeps a size of 0. This shadow (robolectric.properties) gives it its frame as a plain View does.
 */
@Implements(WebView.class)
public class WebViewFrameShadow extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return Shadow.directlyOn(webView, View.class, "setFrame",
                from(int.class, left), from(int.class, top), from(int.class, right), from(int.class, bottom));
    }
}
