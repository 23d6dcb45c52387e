/*
 * Shows a live table of ride statistics read from the shared Value store and lets the user reset
 * them. onCreate loads settings, language, font, text size and colors, then starts a Handler tick.
 * Every 500 ms the tick rebuilds the rows through updateList, and every fifth tick it sets
 * send_full_mode. The loop runs while page_running is true: onPause and the exit path clear it,
 * onResume starts it again, and a lost Bluetooth connection ends it by switching to
 * ActivityConnection. Rows go into Value.EditModelStatisticsArrayList, and the TableRowStatistics
 * adapter is created after that list is filled.
 */
package com.talsatia.lightestandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ActivityStatistics extends AppCompatActivity
{

    private final String TAG = ActivityStatistics.class.getSimpleName();
    private TableRowStatistics tableRowAdapter;

    /**
     * Static and assigned in onCreate; exitButtonOnClick reads its theme, so it needs onCreate to
     * have run.
     */
    static public AppSettings settings = null;

    /**
     * Cleared whenever the screen is left or paused, which ends the polling loop; onResume starts
     * it again after a pause.
     */
    private boolean page_running = true;
    private final Handler handler = new Handler();
    /**
     * Kept so that onPause can remove the same runnable and onResume can post it again.
     */
    private Runnable tick;
    /**
     * Starts above 4, so the first tick sets send_full_mode at once; after that it fires every
     * fifth tick, about every 2.5 s at the 500 ms period.
     */
    private int tx_enabler_count = 10;
    /**
     * Count from the previous updateList; a different count forces a new adapter.
     */
    private int table_size = 0;

    /**
     * Static views, reassigned on each onCreate.
     */
    public static TextView statistics_title, resetAllButton;
    public static ListView table_elements;

    public void exitButtonOnClick(View view) {
        // Every theme case opens ActivityPortrait.
        Intent newIntent;

        /* Start the new activity. */
        switch (settings.style.getStyleTheme())
        {
            case 1:
                newIntent = new Intent(ActivityStatistics.this, ActivityPortrait.class);
                break;
            case 2:
                newIntent = new Intent(ActivityStatistics.this, ActivityPortrait.class);
                break;
            default:
                newIntent = new Intent(ActivityStatistics.this, ActivityPortrait.class);
        }
        // Cleared first, so a tick already queued does nothing once the screen is left.
        page_running = false;
        Log.d(TAG, "startActivity: " + newIntent);
        ActivityStatistics.this.startActivity(newIntent);

        Log.d(TAG, "Finish " + TAG);
        finish();
    }

    public void resetButtonOnClick(View view) {

        // Asks for confirmation; only the positive button changes anything.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.reset_title)
                .setMessage(R.string.reset_all_info)
                .setPositiveButton(android.R.string.yes, (dialog, which) ->
                {
                    // Continue with delete operation
                    Value.writeSetBit(Value.reset_statistics, true, 200, 5);//Clear delayed
                    Value.writeSetBit(Value.write_to_eeprom, true, 1200, 2);//Clear delayed

                    // Zeroes the app-side values the rows read, so the next updateList tick shows
                    // zeros.
                    Value.setFloat(Value.trip_km, 0f);
                    Value.setFloat(Value.trip_second, 0f);
                    Value.setFloat(Value.tot_second, 0f);
                    Value.setFloat(Value.range_km, 0f);
                    Value.setFloat(Value.clock, 0f);

                    Value.setFloat(Value.avg_wheel_speed, 0f);
                    Value.setFloat(Value.max_wheel_speed, 0f);
                    Value.setFloat(Value.avg_pedal_speed, 0f);
                    Value.setFloat(Value.max_pedal_speed, 0f);
                    Value.setFloat(Value.avg_watt_hour_km, 0f);
                    Value.setFloat(Value.max_watt_hour_km, 0f);
                    Value.setFloat(Value.avg_human_torque, 0f);
                    Value.setFloat(Value.max_human_torque, 0f);
                    Value.setFloat(Value.avg_motor_torque, 0f);
                    Value.setFloat(Value.max_motor_torque, 0f);
                    Value.setFloat(Value.avg_efficiency, 0f);
                    Value.setFloat(Value.max_efficiency, 0f);
                    Value.setFloat(Value.avg_power_in, 0f);
                    Value.setFloat(Value.max_power_in, 0f);
                    Value.setFloat(Value.avg_power_out, 0f);
                    Value.setFloat(Value.max_power_out, 0f);
                    Value.setFloat(Value.avg_human_power, 0f);
                    Value.setFloat(Value.max_human_power, 0f);
                    Value.setFloat(Value.avg_battery_current, 0f);
                    Value.setFloat(Value.max_battery_current, 0f);
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Appends one row to the shared list: a title plus the Value addresses shown on each side; 0
     * is passed for a side that is off.
     */
    private void addListElement(String Title, int addressSx, int addressDx)
    {
        Value.EditModelStatistics editModelStatistics = new Value.EditModelStatistics();

        editModelStatistics.addressSxValue = addressSx;
        editModelStatistics.addressDxValue = addressDx;
        editModelStatistics.Title = Title;

        Value.EditModelStatisticsArrayList.add(editModelStatistics);
    }

    /**
     * Rebuilds the whole shared row list from the enable bits on every tick. count adds one per
     * enabled bit, not per row: Distance with both bits on counts 2 for one row, and the thermal
     * history block adds three or four rows but counts 1.
     */
    private void updateList()
    {
        Value.EditModelStatisticsArrayList.clear();

        int count = 0;
        int addressSx = 0, addressDx = 0;

        if (Value.getBit(Value.enable_distance_tot)) {
           addressSx = Value.tot_km;
            count++;
        }
        if (Value.getBit(Value.enable_distance)) {
            addressDx = Value.trip_km;
            count++;
        }
        // The Distance, Timers and Residual rows are always added, even when both addresses stay
        // 0.
        addListElement(getString(R.string.Distance), addressSx, addressDx);

        // Reset so that a disabled bit leaves 0 rather than the previous row's address.
        addressSx = 0;
        addressDx = 0;

        if (Value.getBit(Value.enable_time)) {
            addressSx = Value.trip_second;
            count++;
        }
        if (Value.getBit(Value.enable_time_tot)) {
            addressDx = Value.tot_second;
            count++;
        }

        addListElement(getString(R.string.Timers), addressSx, addressDx);

        addressSx = 0;
        addressDx = 0;

        if (Value.getBit(Value.enable_range)) {
            addressSx = Value.range_km;
            count++;
        }
        addListElement(getString(R.string.Residual), addressSx, addressDx);

        if (Value.getBit(Value.enable_wheel_speed)) {
            addListElement(getString(R.string.wheel_speed), Value.avg_wheel_speed, Value.max_wheel_speed);
            count++;
        }

        if (Value.getBit(Value.enable_pedal_speed)) {
            addListElement(getString(R.string.pedal_speed), Value.avg_pedal_speed, Value.max_pedal_speed);
            count++;
        }

        if (Value.getBit(Value.enable_watt_hour_km)) {
            addListElement(getString(R.string.watt_hour_km), Value.avg_watt_hour_km, Value.max_watt_hour_km);
            count++;
        }

        // Human torque here and human power below also need is_available_tsn.
        if (Value.getBit(Value.enable_human_torque) && Value.getBit(Value.is_available_tsn)) {
            addListElement(getString(R.string.human_torque), Value.avg_human_torque, Value.max_human_torque);
            count++;
        }

        if (Value.getBit(Value.enable_motor_torque)) {
            addListElement(getString(R.string.motor_torque), Value.avg_motor_torque, Value.max_motor_torque);
            count++;
        }

        if (Value.getBit(Value.enable_efficiency)) {
            addListElement(getString(R.string.efficiency), Value.avg_efficiency, Value.max_efficiency);
            count++;
        }

        if (Value.getBit(Value.enable_power_in)) {
            addListElement(getString(R.string.power_in), Value.avg_power_in, Value.max_power_in);
            count++;
        }

        if (Value.getBit(Value.enable_power_out)) {
            addListElement(getString(R.string.power_out), Value.avg_power_out, Value.max_power_out);
            count++;
        }

        if (Value.getBit(Value.enable_human_power) && Value.getBit(Value.is_available_tsn)) {
            addListElement(getString(R.string.human_power), Value.avg_human_power, Value.max_human_power);
            count++;
        }

        if (Value.getBit(Value.enable_battery_current)) {
            addListElement(getString(R.string.battery_current), Value.avg_battery_current, Value.max_battery_current);
            count++;
        }

        if (Value.getBit(Value.enable_thermal) || Value.getBit(Value.statistics_thermal)) {
            addListElement(getString(R.string.thermal), Value.motor_temp, Value.mosfet_temp);
            count++;
        }

        if (Value.getBit(Value.enable_thermal_history)) {
            // Both sides of each of these two rows point at the same recorded value.
            addListElement("MOSFET THERMAL", Value.rec_max_mosfet_temp, Value.rec_max_mosfet_temp);
            addListElement("MOTOR THERMAL", Value.rec_max_motor_temp, Value.rec_max_motor_temp);
            addListElement("AVG THERMAL", Value.rec_avg_motor_temp, Value.rec_avg_mosfet_temp);

            // This row has a null title and is added only when battery_temp is non-zero.
            if (Value.getInt(Value.battery_temp) != 0)
                addListElement(null, Value.rec_avg_battery_temp, Value.rec_max_battery_temp);
            count++;
        }

        // Example: the last tick counted 6 and efficiency is switched off, so count is 5; the
        // mismatch builds a new adapter rather than notifying the old one.
        if (table_elements.getAdapter() != null && count == table_size) {
            tableRowAdapter.notifyDataSetChanged();
        } else {
            tableRowAdapter = new TableRowStatistics(this);

            // An adapter with no rows is not attached, so getAdapter stays null and the next tick
            // builds one again.
            if (tableRowAdapter.getCount() > 0)
                table_elements.setAdapter(tableRowAdapter);
        }
        table_size = count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set here so the first tick runs; the onResume that follows sees true and does not post a
        // second loop.
        page_running = true;

        Value.last_context = getApplicationContext();

        settings = new AppSettings(this);

        /* Load language */
        Value.getLabel(settings.data.getData(0), getBaseContext());

        setContentView(R.layout.activity_statistics);

        findViewById(R.id.statisticsContainer).setVisibility(View.GONE);

        table_elements = findViewById(R.id.statistics_elements);
        statistics_title = findViewById(R.id.statistics_title);
        resetAllButton = findViewById(R.id.resetAllButton);

        findViewById(R.id.statisticsContainer).setVisibility(View.VISIBLE);

        // The font and colors are stored in static Value fields for other code to use.
        Value.type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        statistics_title.setTypeface(Value.type);
        resetAllButton.setTypeface(Value.type);

        // Example: a stored size of 200 gives factor 1.0, which leaves both text sizes as laid
        // out; Value.sizeText then gets half the title size (16/32).
        float sizeText = (float) settings.style.getSize() / 200.0f;
        Value.sizeText = statistics_title.getTextSize() * sizeText * 16f / 32f;
        statistics_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, statistics_title.getTextSize() * sizeText);
        resetAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resetAllButton.getTextSize() * sizeText);

        findViewById(R.id.statisticsContainer).setBackgroundColor(getResources().getColor(settings.style.isStyleDark() ? R.color.colorDarkBackground : R.color.colorLightBackground));
        /* Build colortext */
        Value.colorText = ContextCompat.getColor(this, settings.style.isStyleDark() ? R.color.colorText : R.color.colorTextDark);
        Value.colorTextLight = ContextCompat.getColor(this, R.color.colorText);
        Value.colorTextSuccess = ContextCompat.getColor(this, R.color.colorTextSuccess);
        Value.colorTextAlert = ContextCompat.getColor(this, R.color.colorTextAlert);
        Value.colorTransparent = ContextCompat.getColor(this, R.color.colorTransparent);
        Value.colorTextDark = ContextCompat.getColor(this, R.color.colorTextDark);

        statistics_title.setTextColor(Value.colorText);
        resetAllButton.setTextColor(Value.colorText);
        /* Load language */
        Value.getLabel(settings.data.getData(0), getBaseContext());

        /* Listener on Exit */
        findViewById(R.id.exit_button).setOnClickListener(this::exitButtonOnClick);
        /* Listener on Reset */
        resetAllButton.setOnClickListener(this::resetButtonOnClick);

        // The first tick runs after 10 ms. Each tick reposts itself after 500 ms only while
        // page_running and connected, so a tick that does not repost ends the loop.
        handler.postDelayed(tick = new Runnable() {
            @Override
            public void run() {
                if (page_running) {
                    updateList();

                    if (++tx_enabler_count > 4) {
                        tx_enabler_count = 0;

                        Value.writeSetBit(Value.send_full_mode, true);
                    }

                    // Any state other than connected marks the link STATE_CONNECTION_LOST, stops
                    // the loop, vibrates and opens ActivityConnection.
                    if (BluetoothDeviceService.deviceState != BluetoothDeviceService.enum_connection.STATE_CONNECTED) {
                        /* Start the new activity. */
                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST;
                        page_running = false;

                        Value.vibrate(ActivityStatistics.this);

                        Intent newIntent = new Intent(ActivityStatistics.this, ActivityConnection.class);

                        Log.d(TAG, "startActivity: " + newIntent);
                        ActivityStatistics.this.startActivity(newIntent);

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
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Stops the loop and drops any queued tick, then clears the fast and full send modes.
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

    /**
     * Back takes the same exit path, so it clears page_running and opens ActivityPortrait.
     */
    @Override
    public void onBackPressed() {
        /* Superseding operator behviour */
        exitButtonOnClick(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window gains focus, keeping the screen fullscreen with the
        // navigation bar hidden.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
