/*
 * A Chrome client that adds no behaviour; its constructor ignores the activity.
 */
package com.syvador.yyyy.tool;

import android.app.Activity;
import android.webkit.WebChromeClient;

public class Webcc extends WebChromeClient {

    public Webcc(Activity page) {
        super();
    }
}
