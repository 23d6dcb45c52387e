package com.talsatia.lightestandroid;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic's DFU service, started by ActivityDFU; its notification opens ActivityDFU.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return ActivityDFU.class;
    }
}
