package com.talsatia.lightestandroid;

import android.app.Activity;

/**
 * Heart-rate sensor store; the sensor's name and address are kept by Bluetooth.
 */
class Hrs extends StoreKeyValue {

    Hrs(Activity parent) {
        super(parent);
    }
}
