package com.talsatia.lightestandroid;

import android.app.Activity;

/**
 * Stored app data: the disclaimer flags, the last motor pole pair count, the update prompt count
 * and numbered data slots.
 */
class Data extends StoreKeyValue {

    Data(Activity parent) {
        super(parent);
    }

    private static final String DisclaimerAccepted = "com.talsatia.data.disclaimer";
    private static final String DisclaimerDontShowAgain = "com.talsatia.data.disclaimer_dont_show";
    private static final String LastPoleCount = "com.talsatia.data.pole_count";
    private static final String AskUpdateCount = "com.talsatia.data.ask_update";
    private static final String Slot = "com.talsatia.data.slot";

    boolean disclaimerAccepted() { return getBooleanValue(DisclaimerAccepted, false); }
    void setDisclaimerAccepted(boolean value) { setBooleanValue(DisclaimerAccepted, value); }

    boolean disclaimerDontShowAgain() { return getBooleanValue(DisclaimerDontShowAgain, false); }
    void setDisclaimerDontShowAgain(boolean value) { setBooleanValue(DisclaimerDontShowAgain, value); }

    int lastPoleCount() { return getIntValue(LastPoleCount, 0); }
    void lastPoleCount(int value) { setIntValue(LastPoleCount, value); }

    void setAskUpdateCount(int value) { setIntValue(AskUpdateCount, value); }

    /**
     * A slot never written reads the first value address, so Value.getLabel resolves it.
     */
    int getData(int slot) { return getIntValue(Slot + slot, Value.float_start); }
}
