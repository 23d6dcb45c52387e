package com.talsatia.lightestandroid;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * The hub: opens the other screens, records the log, and every 500 ms uploads the snapshot and
 * checks the system while the device stays connected.
 */
public class ActivityPortrait extends AppCompatActivity
{
    private final String TAG = ActivityPortrait.class.getSimpleName();

    static public AppSettings settings = null;

    /**
     * Cleared whenever the screen is left, which ends the polling loop at its next tick.
     */
    private boolean page_running = true;
    /**
     * Starts above 4 so the first tick writes bit 4285 at once, then every fifth tick.
     */
    private int tx_enabler_count = 10;

    private static final int[] buttons = {R.id.statisticsButton, R.id.alertButton, R.id.updateButton,
            R.id.tuningButton, R.id.advanceButton, R.id.recordButton};

    private void openActivity(Class<?> activity)
    {
        page_running = false;
        Intent newIntent = new Intent(ActivityPortrait.this, activity);
        Log.d(TAG, "startActivity: " + newIntent);
        startActivity(newIntent);
        Log.d(TAG, "Finish " + TAG);
        finish();
    }

    /**
     * Starts the log workbook, or saves it and stops; each tick in between adds a row.
     */
    public void recordButtonOnClick(View view)
    {
        if (Value.rec_state)
            expExcel.closeLog(this);
        else
            expExcel.createExcel(expExcel.ExcelType.LOGS, this);
        Value.rec_state = !Value.rec_state;
        ((Button) findViewById(R.id.recordButton)).setText(Value.rec_state ? R.string.stop_record : R.string.record);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        page_running = true;

        Value.last_context = getApplicationContext();

        settings = new AppSettings(this);

        /* Load language */
        Value.getLabel(settings.data.getData(0), getBaseContext());

        setContentView(R.layout.activity_portrait);

        TextView portrait_title = findViewById(R.id.portrait_title);
        Value.type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        float sizeText = (float) settings.style.getSize() / 200.0f;
        portrait_title.setTypeface(Value.type);
        portrait_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, portrait_title.getTextSize() * sizeText);
        for (int id : buttons) {
            Button button = findViewById(id);
            button.setTypeface(Value.type);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * sizeText);
        }

        findViewById(R.id.portraitContainer).setBackgroundColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        Value.colorText = ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark);
        portrait_title.setTextColor(Value.colorText);
        ((Button) findViewById(R.id.recordButton)).setText(Value.rec_state ? R.string.stop_record : R.string.record);

        findViewById(R.id.statisticsButton).setOnClickListener(v -> openActivity(ActivityStatistics.class));
        findViewById(R.id.alertButton).setOnClickListener(v -> openActivity(ActivityAlert.class));
        findViewById(R.id.updateButton).setOnClickListener(v -> openActivity(ActivityUpdate.class));
        findViewById(R.id.tuningButton).setOnClickListener(v -> openActivity(ActivityTuning.class));
        findViewById(R.id.advanceButton).setOnClickListener(v -> openActivity(ActivityAdvance.class));
        findViewById(R.id.recordButton).setOnClickListener(this::recordButtonOnClick);

        // First tick after 10 ms, then every 500 ms until page_running is cleared or the
        // connection drops.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (page_running) {
                    if (Value.rec_state)
                        expExcel.addLog(ActivityPortrait.this);

                    ActivityFireBase.Firestore_init(ActivityPortrait.this, false);
                    ActivityFireBase.SystemCheckUp(ActivityPortrait.this);

                    if (++tx_enabler_count > 4) {
                        tx_enabler_count = 0;

                        Value.writeSetBit(4285, true);
                    }

                    // A lost connection is marked, the loop is not rescheduled, and the connection
                    // screen takes over.
                    if (BluetoothDeviceService.deviceState != BluetoothDeviceService.enum_connection.STATE_CONNECTED) {
                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST;
                        page_running = false;

                        Value.vibrate(ActivityPortrait.this);

                        Intent newIntent = new Intent(ActivityPortrait.this, ActivityConnection.class);

                        Log.d(TAG, "startActivity: " + newIntent);
                        ActivityPortrait.this.startActivity(newIntent);

                        Log.d(TAG, "Finish " + TAG);
                        finish();
                    } else
                        new Handler().postDelayed(this, 500);
                }
            }
        }, 10);

        Value.KeepScreenOn(this);

        /* Turn on lcd connection */
        Value.writeSetBit(4285, true, 100, 5);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        Value.writeSetBit(4284, false, 200, 2);
        Value.writeSetBit(4285, false, 200, 2, 100); //Forced smooth disconnect
    }
}
