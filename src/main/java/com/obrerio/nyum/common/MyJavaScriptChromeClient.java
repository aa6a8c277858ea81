/*
 * Turns JavaScript alert() calls from a page into a resize of the given WebView. The alert text is
 * read as a height in dp, converted to pixels with the supplied DisplayMetrics, and written to the
 * view's layout height. No alert dialog is shown, because each alert is cancelled and reported as
 * handled.
 */
package com.obrerio.nyum.common;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyJavaScriptChromeClient extends WebChromeClient {

    /**
     * Only this view is resized, even when an alert comes from the view passed to onJsAlert.
     */
    private WebView webView;
    private DisplayMetrics dm;

    public MyJavaScriptChromeClient(WebView webView, DisplayMetrics dm) {
        this.webView = webView;
        this.dm = dm;
    }

    // The page reports its content height in dp through alert(); resize the view to fit
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        try {
            // For example, a message of "300" at density 2.0 gives 600 px. Non-numeric text
            // throws, is logged and leaves the size unchanged.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Integer.parseInt(message), dm);
            if (webView != null) {
                webView.getLayoutParams().height = height;
                webView.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cancelling the result and returning true lets the page's script continue past alert()
        // and suppresses the default dialog.
        result.cancel();
        return true;
    }

}
