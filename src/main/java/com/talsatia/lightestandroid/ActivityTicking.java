package com.talsatia.lightestandroid;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.function.Supplier;

/**
 * What the hub and the two settings screens share, in the pattern of ActivityStatistics: settings,
 * typeface, size and colours, a 500 ms tick that keeps bit 4285 on and hands over to
 * ActivityConnection when the connection is lost, and bits 4284/4285 off on pause.
 */
abstract class ActivityTicking extends AppCompatActivity
{
    final String TAG = getClass().getSimpleName();

    AppSettings settings = null;

    /**
     * Cleared when another screen is opened, the connection drops or the screen pauses, which ends
     * the polling loop; onResume starts it again after a pause.
     */
    boolean page_running = true;
    private final Handler handler = new Handler();
    private Runnable tick;
    /**
     * Starts above 4 so the first tick writes bit 4285 at once, then every fifth tick.
     */
    private int tx_enabler_count = 10;

    /**
     * The screen's own work, first thing in every tick.
     */
    abstract void onTick();

    void openActivity(Class<?> activity)
    {
        page_running = false;
        Intent newIntent = new Intent(this, activity);
        Log.d(TAG, "startActivity: " + newIntent);
        startActivity(newIntent);
        Log.d(TAG, "Finish " + TAG);
        finish();
    }

    /**
     * Gives the list its adapter once the rows are filled, and afterwards tells it they changed.
     */
    static void showList(ListView list, Supplier<BaseAdapter> adapter)
    {
        if (list.getAdapter() == null)
            list.setAdapter(adapter.get());
        else
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Loads the layout and applies the stored style to its container and title, and to the colours
     * and text size the list adapters read from Value.
     */
    TextView setContent(int layout, int container, int title)
    {
        page_running = true;
        Value.last_context = getApplicationContext();
        settings = new AppSettings(this);
        /* Load language */
        Value.getLabel(settings.data.getData(0), getBaseContext());
        setContentView(layout);

        TextView titleView = findViewById(title);
        Value.type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        titleView.setTypeface(Value.type);
        float sizeText = (float) settings.style.getSize() / 200.0f;
        Value.sizeText = titleView.getTextSize() * sizeText * 16f / 32f;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * sizeText);

        findViewById(container).setBackgroundColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        Value.colorText = ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark);
        Value.colorTextLight = ContextCompat.getColor(this, R.color.colorText);
        Value.colorTextSuccess = ContextCompat.getColor(this, R.color.colorTextSuccess);
        Value.colorTextAlert = ContextCompat.getColor(this, R.color.colorTextAlert);
        Value.colorTransparent = ContextCompat.getColor(this, R.color.colorTransparent);
        Value.colorTextDark = ContextCompat.getColor(this, R.color.colorTextDark);
        titleView.setTextColor(Value.colorText);
        return titleView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // First tick after 10 ms, then every 500 ms until page_running is cleared, the screen
        // finishes or the connection drops.
        handler.postDelayed(tick = new Runnable() {
            @Override
            public void run() {
                if (page_running && !isFinishing()) {
                    onTick();

                    if (++tx_enabler_count > 4) {
                        tx_enabler_count = 0;

                        Value.writeSetBit(Value.send_full_mode, true);
                    }

                    // A lost connection is marked, the loop is not rescheduled, and the connection
                    // screen takes over.
                    if (BluetoothDeviceService.deviceState != BluetoothDeviceService.enum_connection.STATE_CONNECTED) {
                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST;
                        page_running = false;

                        Value.vibrate(ActivityTicking.this);

                        Intent newIntent = new Intent(ActivityTicking.this, ActivityConnection.class);

                        Log.d(TAG, "startActivity: " + newIntent);
                        startActivity(newIntent);

                        Log.d(TAG, "Finish " + TAG);
                        finish();
                    } else
                        handler.postDelayed(this, 500);
                }
            }
        }, 10);

        Value.KeepScreenOn(this);

        /* Turn on lcd connection */
        Value.writeSetBit(Value.send_full_mode, true, 100, 5);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        page_running = false;
        handler.removeCallbacks(tick);
        Value.writeSetBit(Value.send_fast_mode, false, 200, 2);
        Value.writeSetBit(Value.send_full_mode, false, 200, 2, 100); //Forced smooth disconnect
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back after a pause: the polling loop starts again.
        if (!page_running && !isFinishing()) {
            page_running = true;
            handler.postDelayed(tick, 10);
        }
    }
}
