/*
 * Stand-in for the script host's module base class, a host program that can't be had here: it
 * adds a module's views to the web view's window and takes them out, and the host calls onClean()
 * when the page closes.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /**
     * Adds the view to the window that holds the web view, placed by the params; fixedOn names the
     * frame that it belongs to and fixed whether it stays put as the page scrolls.
     */
    public void insertViewToCurWindow(View view, ViewGroup.LayoutParams params, String fixedOn, boolean fixed) {
        ((ViewGroup) webView.getParent()).addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    protected void onClean() {
    }
}
