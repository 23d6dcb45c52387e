/*
 * Shows the disclaimer gate before the connection screen. If settings record acceptance together
 * with don't-show-again, it forwards to ActivityConnection at once; otherwise it loads the bundled
 * HTML into an EulaWebView and fades both buttons until the text is scrolled or its bottom is
 * reached. Accept stores acceptance and forwards, close clears it and ends the process, and more
 * than six quick taps on the title clear acceptance yet still forward. The checkbox writes the
 * don't-show-again flag straight to settings.
 */
package com.talsatia.lightestandroid;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityDisclaimer extends AppCompatActivity {
    private static final String disclaimerPath = "file:///android_asset/disclaimer/disclaimer.html";
    private static final String termsUrl = "https://www.vendor.example/terms-and-conditions#Privacy";

    private Button acceptButton;
    private Button closeButton;

    String TAG="DisclaimerActivity";

    /**
     * Counts title taps; every tap schedules its own reset to 0 one second later.
     */
    private int click_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        AppSettings settings = new AppSettings(this);
        // Accepted before with "don't show again" ticked: straight on to the connection screen.
        if (settings.data.disclaimerAccepted() && settings.data.disclaimerDontShowAgain()) {
            startActivity(new Intent(ActivityDisclaimer.this, ActivityConnection.class));
            // finish removes this screen so back from ActivityConnection does not return here.
            finish();
            return;
        }

        EulaWebView disclaimerWebView = findViewById(R.id.disclaimerWebView);
        TextView termsLinkButton = findViewById(R.id.termsLinkButton);
        TextView title = findViewById(R.id.disclaimer_title);
        CheckBox showAgainCheckBox = findViewById(R.id.showAgainCheckBox);
        acceptButton = findViewById(R.id.acceptButton);
        closeButton = findViewById(R.id.closeButton);
        Typeface type = Typeface.createFromAsset(getAssets(), "pirulen_rg.ttf");
        showAgainCheckBox.setTypeface(type);
        acceptButton.setTypeface(type);
        closeButton.setTypeface(type);
        showAgainCheckBox.setTypeface(type);
        title.setTypeface(type);
        termsLinkButton.setTypeface(type);
        // Same scaling as the firmware screen: size 100 gives 0.5, halving each layout text size.
        float adjust_factor=(float) settings.style.getSize()/200;
        showAgainCheckBox.setTextSize(COMPLEX_UNIT_PX,showAgainCheckBox.getTextSize()*adjust_factor);
        acceptButton.setTextSize(COMPLEX_UNIT_PX,acceptButton.getTextSize()*adjust_factor);
        closeButton.setTextSize(COMPLEX_UNIT_PX ,closeButton.getTextSize()*adjust_factor);
        title.setTextSize(COMPLEX_UNIT_PX ,title.getTextSize()*adjust_factor);
        termsLinkButton.setTextSize(COMPLEX_UNIT_PX ,termsLinkButton.getTextSize()*adjust_factor);

        // Faded to 10% opacity until a scroll or bottom-reached event restores full opacity.
        acceptButton.setAlpha(0.1f);
        closeButton.setAlpha(0.1f);

        // The checkbox is offered only to a user who has accepted before, so don't-show-again can
        // be set only after a first acceptance.
        if (!settings.data.disclaimerAccepted())findViewById(R.id.showAgainCheckBox).setVisibility (View.GONE);

        // Load the disclaimer document into the EulaWebView
        disclaimerWebView.loadUrl(disclaimerPath);
        // Fully transparent, letting the layout background show through.
        disclaimerWebView.setBackgroundColor(0x00000000);
        disclaimerWebView.setVerticalScrollBarEnabled(true);
        // Any scroll change in the view tree, not only reaching the bottom, enables and unfades
        // both buttons.
        disclaimerWebView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            acceptButton.setEnabled (true);
            closeButton.setEnabled (true);
            acceptButton.setAlpha(1f);
            closeButton.setAlpha(1f);
        });
        disclaimerWebView.setOnBottomReachedListener(scrollView -> {
            acceptButton.setEnabled (true);
            closeButton.setEnabled (true);
            acceptButton.setAlpha(1f);
            closeButton.setAlpha(1f);
        });
        // Long presses are consumed and long-click is disabled, so they trigger nothing on the
        // disclaimer.
        disclaimerWebView.setOnLongClickListener(view -> {
            // Return true to indicate the event has been handled and no further action should be taken
            return true;
        });
        disclaimerWebView.setLongClickable(false);
        disclaimerWebView.setHapticFeedbackEnabled(false);

        termsLinkButton.setOnClickListener(v -> {
            // Open the terms URL in a web browser when the terms link is clicked
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
            startActivity(browserIntent);
        });

        showAgainCheckBox.setOnClickListener(v -> {
            // Saved on each click, whether ticking or unticking.
            settings.data.setDisclaimerDontShowAgain(((CheckBox)v).isChecked());
        });

        Button termsButton = findViewById(R.id.termsLinkButton);
        // Same view as termsLinkButton; this listener replaces the one set above and behaves the
        // same.
        termsButton.setOnClickListener(v -> {
            // Open the terms URL in a web browser when the terms link is clicked
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
            startActivity(browserIntent);
        });

        title.setOnClickListener(v -> {
            click_count++;
            // The first tap's reset fires one second later, so the seventh tap must come within a
            // second of the first. Acceptance is then cleared, but the user still goes on to the
            // connection screen.
            if (click_count > 6 && acceptButton.isEnabled()) {
                settings.data.setDisclaimerAccepted(false);
                Intent newIntent = new Intent(ActivityDisclaimer.this, ActivityConnection.class);
                Log.d(TAG,"startActivity: "+newIntent);
                startActivity(newIntent);
                finish();
            }
            // Delay for 1 second and reset the counter
            new Handler().postDelayed(() -> click_count = 0, 1000);
        });

        // Set up the accept button to accept the disclaimer and continue
        acceptButton.setOnClickListener(v -> {
            // Remember that the disclaimer has been accepted
            settings.data.setDisclaimerAccepted(true);
            Intent newIntent = new Intent(ActivityDisclaimer.this, ActivityConnection.class);
            Log.d(TAG,"startActivity: "+newIntent);
            startActivity(newIntent);
            finish();
        });

        // Set up the close button to exit this App
        closeButton.setOnClickListener(view -> {
            // Acceptance is cleared before the process is ended.
            settings.data.setDisclaimerAccepted(false);
            // Kill the app process when the close button is clicked
            android.os.Process.killProcess(android.os.Process.myPid());

        });
        findViewById(R.id.disclaimerWebView).scrollTo(  0 , findViewById(R.id.disclaimerWebView).getBottom());
    }
}
