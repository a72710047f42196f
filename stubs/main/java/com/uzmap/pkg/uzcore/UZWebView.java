/*
 * Stand-in for the hybrid-app script host's web view, a host program that can't be had here: a
 * plain view that the host puts in its activity and that a module's views are added beside.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {
    public UZWebView(Context context) {
        super(context);
    }
}
