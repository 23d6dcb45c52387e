/*
 * Shows a screen of 32 numbered error rows whose visibility follows the bits read through
 * Value.getBit, and lets the user toggle a stored alert setting. onCreate binds the rows,
 * separators and labels from the layout and styles them from AppSettings: dark or light colours, a
 * font from assets and a size scale. It then starts two timed loops on the main thread. showErrors
 * repaints row visibility every second, and a runnable checks BluetoothDeviceService.deviceState
 * every 300 ms. Both loops stop once screen_update_enabled turns false. The exit button, the back
 * button and connection loss all clear disconnect_when_closing first, so onPause kills the
 * Bluetooth connection only when the screen is left some other way.
 */
package com.talsatia.lightestandroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class ActivityAlert extends AppCompatActivity
{
    public static String TAG = ActivityAlert.class.getSimpleName();
    /**
     * Static, and replaced with a fresh AppSettings on each onCreate; the click handlers read it,
     * so they depend on onCreate having run first.
     */
    public static AppSettings settings = null;
    private Button errorSettings;
    /**
     * Stays true unless a deliberate exit path clears it; onPause reads it to decide whether to
     * tear down the Bluetooth connection.
     */
    private boolean disconnect_when_closing=true;

    /**
     * Shared stop flag for both update loops. It is set false only in onPause and on connection
     * loss, and nothing in this class sets it back to true, so updates do not resume after a
     * pause.
     */
    boolean screen_update_enabled = true;

    /**
     * Sizes both arrays and every loop below, so the layout must supply row, separator and text
     * ids for indices 0 through 31.
     */
    private final static int NUMBER_OF_ERRORS = 32;
    private final TextView[] ErrorsText = new TextView[NUMBER_OF_ERRORS];
    /**
     * Index 0 holds the error rows and index 1 their separator rows, paired by error number so
     * each pair is shown or hidden together.
     */
    private final TableRow[][] Errors = new TableRow[2][NUMBER_OF_ERRORS];


    /**
     * Opens ActivityPortrait for every style theme value, since all three branches build the same
     * intent.
     */
    public void exitButtonOnClick(View v)
    {
        Intent intent;
        switch(settings.style.getStyleTheme())
        {
            case 1:
                intent = new Intent(this, ActivityPortrait.class);
                break;
            case 2:
                intent = new Intent(this, ActivityPortrait.class);
                break;
            default:
                intent = new Intent(this, ActivityPortrait.class);
        }
        // Cleared before finish so the onPause that follows sees false and keeps the connection
        // open for the next screen.
        disconnect_when_closing = false;
        Log.d(TAG, "startActivity: "+ intent);
        startActivity(intent);
        Log.d(TAG, "Finish "+TAG);
        finish();
    }

    /**
     * Flips the stored alert status, then reads it back to repaint the button: on gives colorText
     * with the "on" string, and off gives colorTextAlert with "off".
     */
    public void errorButtonOnClick(View v)
    {
        settings.alert.setAlertStatus(!settings.alert.getAlertStatus());
        if (settings.alert.getAlertStatus())
        {
            errorSettings.setBackgroundColor(getResources().getColor(R.color.colorText));
            errorSettings.setText(getString(R.string.on));
        }
        else
        {
            errorSettings.setBackgroundColor(getResources().getColor(R.color.colorTextAlert));
            errorSettings.setText(getString(R.string.off));
        }
    }

    /**
     * Error i is shown when Value.getBit(i) is true; otherwise its row and separator are both
     * GONE, so the table collapses around it. For example, with only bits 3 and 7 set, just rows
     * #03 and #07 appear.
     */
    private void showErrors()
    {
        for (int i = 0; i < NUMBER_OF_ERRORS; i++)
        {
            Errors[0][i].setVisibility((Value.getBit(i)) ? View.VISIBLE : View.GONE);
            Errors[1][i].setVisibility((Value.getBit(i)) ? View.VISIBLE : View.GONE);
        }

        // Each call schedules the next pass 1000 ms later, so the chain keeps running until
        // onPause or a lost connection clears the flag.
        if (screen_update_enabled)
        {
            // Post a delayed cyclic executable to update the errors display.
            new Handler().postDelayed(this::showErrors, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Settings must be loaded before any of the theme, size and alert reads below.
        settings = new AppSettings(this);
        Value.getLabel(settings.data.getData(0), getBaseContext());
        setContentView(R.layout.activity_alert);

        View AlertLayout = findViewById(R.id.alert_layout);
        AlertLayout.setBackgroundColor(getResources().getColor((settings.style.isStyleDark()) ? R.color.colorDarkBackground : R.color.colorLightBackground));

        TextView alert_title  = findViewById(R.id.alert_title );
        TextView errorSettingsText  = findViewById(R.id.errorSettingsText);
        errorSettings  = findViewById(R.id.errorSettings);

        Errors[0][ 0] = findViewById(R.id.error00TableRow);
        Errors[0][ 1] = findViewById(R.id.error01TableRow);
        Errors[0][ 2] = findViewById(R.id.error02TableRow);
        Errors[0][ 3] = findViewById(R.id.error03TableRow);
        Errors[0][ 4] = findViewById(R.id.error04TableRow);
        Errors[0][ 5] = findViewById(R.id.error05TableRow);
        Errors[0][ 6] = findViewById(R.id.error06TableRow);
        Errors[0][ 7] = findViewById(R.id.error07TableRow);
        Errors[0][ 8] = findViewById(R.id.error08TableRow);
        Errors[0][ 9] = findViewById(R.id.error09TableRow);
        Errors[0][10] = findViewById(R.id.error10TableRow);
        Errors[0][11] = findViewById(R.id.error11TableRow);
        Errors[0][12] = findViewById(R.id.error12TableRow);
        Errors[0][13] = findViewById(R.id.error13TableRow);
        Errors[0][14] = findViewById(R.id.error14TableRow);
        Errors[0][15] = findViewById(R.id.error15TableRow);
        Errors[0][16] = findViewById(R.id.error16TableRow);
        Errors[0][17] = findViewById(R.id.error17TableRow);
        Errors[0][18] = findViewById(R.id.error18TableRow);
        Errors[0][19] = findViewById(R.id.error19TableRow);
        Errors[0][20] = findViewById(R.id.error20TableRow);
        Errors[0][21] = findViewById(R.id.error21TableRow);
        Errors[0][22] = findViewById(R.id.error22TableRow);
        Errors[0][23] = findViewById(R.id.error23TableRow);
        Errors[0][24] = findViewById(R.id.error24TableRow);
        Errors[0][25] = findViewById(R.id.error25TableRow);
        Errors[0][26] = findViewById(R.id.error26TableRow);
        Errors[0][27] = findViewById(R.id.error27TableRow);
        Errors[0][28] = findViewById(R.id.error28TableRow);
        Errors[0][29] = findViewById(R.id.error29TableRow);
        Errors[0][30] = findViewById(R.id.error30TableRow);
        Errors[0][31] = findViewById(R.id.error31TableRow);

        Errors[1][ 0] = findViewById(R.id.error00SeparatorTableRow);
        Errors[1][ 1] = findViewById(R.id.error01SeparatorTableRow);
        Errors[1][ 2] = findViewById(R.id.error02SeparatorTableRow);
        Errors[1][ 3] = findViewById(R.id.error03SeparatorTableRow);
        Errors[1][ 4] = findViewById(R.id.error04SeparatorTableRow);
        Errors[1][ 5] = findViewById(R.id.error05SeparatorTableRow);
        Errors[1][ 6] = findViewById(R.id.error06SeparatorTableRow);
        Errors[1][ 7] = findViewById(R.id.error07SeparatorTableRow);
        Errors[1][ 8] = findViewById(R.id.error08SeparatorTableRow);
        Errors[1][ 9] = findViewById(R.id.error09SeparatorTableRow);
        Errors[1][10] = findViewById(R.id.error10SeparatorTableRow);
        Errors[1][11] = findViewById(R.id.error11SeparatorTableRow);
        Errors[1][12] = findViewById(R.id.error12SeparatorTableRow);
        Errors[1][13] = findViewById(R.id.error13SeparatorTableRow);
        Errors[1][14] = findViewById(R.id.error14SeparatorTableRow);
        Errors[1][15] = findViewById(R.id.error15SeparatorTableRow);
        Errors[1][16] = findViewById(R.id.error16SeparatorTableRow);
        Errors[1][17] = findViewById(R.id.error17SeparatorTableRow);
        Errors[1][18] = findViewById(R.id.error18SeparatorTableRow);
        Errors[1][19] = findViewById(R.id.error19SeparatorTableRow);
        Errors[1][20] = findViewById(R.id.error20SeparatorTableRow);
        Errors[1][21] = findViewById(R.id.error21SeparatorTableRow);
        Errors[1][22] = findViewById(R.id.error22SeparatorTableRow);
        Errors[1][23] = findViewById(R.id.error23SeparatorTableRow);
        Errors[1][24] = findViewById(R.id.error24SeparatorTableRow);
        Errors[1][25] = findViewById(R.id.error25SeparatorTableRow);
        Errors[1][26] = findViewById(R.id.error26SeparatorTableRow);
        Errors[1][27] = findViewById(R.id.error27SeparatorTableRow);
        Errors[1][28] = findViewById(R.id.error28SeparatorTableRow);
        Errors[1][29] = findViewById(R.id.error29SeparatorTableRow);
        Errors[1][30] = findViewById(R.id.error30SeparatorTableRow);
        Errors[1][31] = findViewById(R.id.error31SeparatorTableRow);

        // All rows start hidden, so nothing shows before the first showErrors pass decides
        // visibility.
        for (int i = 0; i < NUMBER_OF_ERRORS; i++) Errors[0][i].setVisibility(View.GONE);
        for (int i = 0; i < NUMBER_OF_ERRORS; i++) Errors[1][i].setVisibility(View.GONE);

        ErrorsText[ 0] = findViewById(R.id.error00Text);
        ErrorsText[ 1] = findViewById(R.id.error01Text);
        ErrorsText[ 2] = findViewById(R.id.error02Text);
        ErrorsText[ 3] = findViewById(R.id.error03Text);
        ErrorsText[ 4] = findViewById(R.id.error04Text);
        ErrorsText[ 5] = findViewById(R.id.error05Text);
        ErrorsText[ 6] = findViewById(R.id.error06Text);
        ErrorsText[ 7] = findViewById(R.id.error07Text);
        ErrorsText[ 8] = findViewById(R.id.error08Text);
        ErrorsText[ 9] = findViewById(R.id.error09Text);
        ErrorsText[10] = findViewById(R.id.error10Text);
        ErrorsText[11] = findViewById(R.id.error11Text);
        ErrorsText[12] = findViewById(R.id.error12Text);
        ErrorsText[13] = findViewById(R.id.error13Text);
        ErrorsText[14] = findViewById(R.id.error14Text);
        ErrorsText[15] = findViewById(R.id.error15Text);
        ErrorsText[16] = findViewById(R.id.error16Text);
        ErrorsText[17] = findViewById(R.id.error17Text);
        ErrorsText[18] = findViewById(R.id.error18Text);
        ErrorsText[19] = findViewById(R.id.error19Text);
        ErrorsText[20] = findViewById(R.id.error20Text);
        ErrorsText[21] = findViewById(R.id.error21Text);
        ErrorsText[22] = findViewById(R.id.error22Text);
        ErrorsText[23] = findViewById(R.id.error23Text);
        ErrorsText[24] = findViewById(R.id.error24Text);
        ErrorsText[25] = findViewById(R.id.error25Text);
        ErrorsText[26] = findViewById(R.id.error26Text);
        ErrorsText[27] = findViewById(R.id.error27Text);
        ErrorsText[28] = findViewById(R.id.error28Text);
        ErrorsText[29] = findViewById(R.id.error29Text);
        ErrorsText[30] = findViewById(R.id.error30Text);
        ErrorsText[31] = findViewById(R.id.error31Text);

        // The font is loaded once and shared by the title, the setting label, the button and all
        // 32 row texts.
        Typeface type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        alert_title.setTypeface(type);
        errorSettingsText.setTypeface(type);
        errorSettings.setTypeface(type);
        for (int i = 0; i < NUMBER_OF_ERRORS; i++) ErrorsText[i].setTypeface(type);

        // The title and the row texts take different colours per theme, and one resolved colour id
        // is reused for the setting label and every row.
        alert_title.setTextColor(ContextCompat.getColor(this,(settings.style.isStyleDark()) ? R.color.colorText:R.color.colorTextDark));
        int color = (settings.style.isStyleDark()) ? R.color.colorSoftBackground:R.color.colorTextDark;
        errorSettingsText.setTextColor(ContextCompat.getColor(this, color));
        for (int i = 0; i < NUMBER_OF_ERRORS; i++)  ErrorsText[i].setTextColor(ContextCompat.getColor(this, color));

        // getTextSize returns pixels, so scaling it and writing it back with COMPLEX_UNIT_PX
        // rescales the layout's own size. A size of 200 keeps it, 300 gives 1.5 times and 100
        // halves it.
        final float scale = settings.style.getSize() / 200f;
        alert_title.setTextSize(TypedValue.COMPLEX_UNIT_PX,alert_title.getTextSize() * scale);
        errorSettingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,errorSettingsText.getTextSize() * scale);
        errorSettings.setTextSize(TypedValue.COMPLEX_UNIT_PX,errorSettings.getTextSize() * scale);
        for (int i = 0; i < NUMBER_OF_ERRORS; i++)  ErrorsText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,ErrorsText[i].getTextSize() * scale);

        int j=0;
        // Row j takes its label from entry 4096 + j, so i = 4100 fills row #04; j runs over all
        // NUMBER_OF_ERRORS rows.
        for (int i = Value.bit_start; i < Value.bit_start + NUMBER_OF_ERRORS; i++)
        {
            // %02d pads the row number to two digits, so row 5 reads "#05 " followed by its label.
            ErrorsText[j].setText(String.format(Locale.getDefault(),"#%02d %s",j,  Value.getLabel(i)));
            j++;
        }

        errorSettings = findViewById(R.id.errorSettings);
        // Uses the same colours and strings as errorButtonOnClick, so the button matches the
        // stored status as soon as the screen opens.
        if (settings.alert.getAlertStatus())
        {
            errorSettings.setBackgroundColor(getResources().getColor(R.color.colorText));
            errorSettings.setText(getString(R.string.on));
        }
        else
        {
            errorSettings.setBackgroundColor(getResources().getColor(R.color.colorTextAlert));
            errorSettings.setText(getString(R.string.off));
        }

        // The first visibility pass runs at once and then starts its own one-second chain.
        showErrors();

        /* Turn on lcd connection, after the writes of the previous screen's pause */
        Value.writeSetBit(Value.send_full_mode, true, 100, 5, 1000);

        // Post a delayed cyclic executable to update the errors display.
        // Stops when connection is lost.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {

                showErrors();

                if (screen_update_enabled)
                {
                    // Any state other than connected counts as lost. The runnable stops both
                    // loops, records STATE_CONNECTION_LOST and clears the disconnect flag, so
                    // onPause does not kill the connection a second time. It then vibrates and
                    // hands over to ActivityConnection.
                    if (BluetoothDeviceService.deviceState != BluetoothDeviceService.enum_connection.STATE_CONNECTED) {
                        screen_update_enabled = false;
                        BluetoothDeviceService.deviceState = BluetoothDeviceService.enum_connection.STATE_CONNECTION_LOST;
                        disconnect_when_closing = false;
                        Value.vibrate(ActivityAlert.this);
                        Intent intent = new Intent(ActivityAlert.this, ActivityConnection.class);
                        Log.d(TAG, "startActivity: "+ intent);
                        startActivity(intent);
                        Log.d(TAG, "Finish "+TAG);
                        finish();
                    }
                    else
                    {
                        // Still connected: check again shortly.
                        new Handler().postDelayed(this, 300);
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause");
        Value.writeSetBit(Value.send_fast_mode,false, 200, 2);
        Value.writeSetBit(Value.send_full_mode,false, 200, 2, 100);
        screen_update_enabled = false;
        // Still true means the screen was left other than by exit, back or connection loss, for
        // example by sending the app to the background, so the connection is torn down.
        if (disconnect_when_closing)
        {
            Log.e(TAG, "App closed unexpectedly! Disconnecting...");
            BluetoothDeviceService.kill(500);
        }
    }

    @Override
    public void onBackPressed()
    {
        exitButtonOnClick(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
