/*
 * Persists one alert-status flag through the boolean storage of StoreKeyValue; reads give false
 * until it is set.
 */
package com.talsatia.lightestandroid;

import android.app.Activity;

class Alert extends StoreKeyValue {

    Alert(Activity parent) {
        super(parent);
    }

    private static final String TalsaTiaAlert = "com.talsatia.alert";

    boolean getAlertStatus() { return getBooleanValue(TalsaTiaAlert, false); }
    void setAlertStatus(boolean value) {								setBooleanValue(TalsaTiaAlert, value); }
}
