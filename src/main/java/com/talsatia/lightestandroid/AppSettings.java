/*
 * Bundles one store per settings group, all built on the same activity, so callers reach every
 * group through one object.
 */
package com.talsatia.lightestandroid;

import android.app.Activity;

class AppSettings {
    Style style;
    Bluetooth bluetooth;
    Hrs hrs;
    Data data;
    Alert alert;

    AppSettings(Activity parent) {
        style = new Style(parent);
        bluetooth = new Bluetooth(parent);
        hrs = new Hrs(parent);
        data = new Data(parent);
        alert = new Alert(parent);
    }
}
