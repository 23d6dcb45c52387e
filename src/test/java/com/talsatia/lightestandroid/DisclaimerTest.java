/*
 * Covers the disclaimer screen: accept stays disabled until the page is scrolled to the bottom,
 * then stores the accepted flag and opens the connection screen; close clears the flag and ends
 * the process; the terms link hands a view intent to the browser; once accepted, the
 * don't-show-again box lets later launches skip straight to the connection screen; and seven quick
 * title taps go on without storing acceptance.
 */
package com.talsatia.lightestandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The disclaimer. */
public class DisclaimerTest extends AppTest {

    @Test
    public void acceptEnablesOnScrollStoresAndOpensTheConnectionScreen() {
        ActivityDisclaimer disclaimer = host.launch(ActivityDisclaimer.class);
        View accept = disclaimer.findViewById(R.id.acceptButton);
        assertFalse(accept.isEnabled());
        // The don't-show-again box stays hidden until the disclaimer has been accepted once.
        assertEquals(View.GONE, disclaimer.findViewById(R.id.showAgainCheckBox).getVisibility());

        // Scrolling to 100000 passes the page height, so EulaWebView reports the bottom and accept
        // is enabled.
        disclaimer.findViewById(R.id.disclaimerWebView).scrollTo(0, 100000);
        assertTrue(accept.isEnabled());
        accept.performClick();

        assertTrue(host.idle(100) instanceof ActivityConnection);
        assertTrue(new AppSettings(host.top()).data.disclaimerAccepted());
    }

    @Test
    public void closeStoresNotAcceptedAndEndsTheProcess() {
        ActivityDisclaimer disclaimer = host.launch(ActivityDisclaimer.class);
        // The flag is set first so the test can show that close clears it.
        new AppSettings(disclaimer).data.setDisclaimerAccepted(true);
        disclaimer.findViewById(R.id.disclaimerWebView).scrollTo(0, 100000);
        disclaimer.findViewById(R.id.closeButton).performClick();

        // Robolectric's ShadowProcess records the kill instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(new AppSettings(disclaimer).data.disclaimerAccepted());
    }

    @Test
    public void termsLinkOpensTheBrowser() {
        ActivityDisclaimer disclaimer = host.launch(ActivityDisclaimer.class);
        disclaimer.findViewById(R.id.termsLinkButton).performClick();
        host.idle(10);

        // host.external keeps the intents sent out of the app, in order.
        Intent browser = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getData().toString().contains("terms-and-conditions"));
    }

    @Test
    public void dontShowAgainAfterAcceptingGoesStraightToTheConnectionScreen() {
        // The first launch only stores acceptance, so the second launch shows the box.
        new AppSettings(host.launch(ActivityDisclaimer.class)).data.setDisclaimerAccepted(true);
        ActivityDisclaimer second = host.launch(ActivityDisclaimer.class);
        CheckBox showAgain = second.findViewById(R.id.showAgainCheckBox);
        assertEquals(View.VISIBLE, showAgain.getVisibility());
        // Checking the box stores the choice, and the third launch opens the connection screen at
        // once.
        showAgain.performClick();
        host.idle(10);

        host.launch(ActivityDisclaimer.class);
        assertTrue(host.top() instanceof ActivityConnection);
    }

    @Test
    public void sevenQuickTitleTapsProceedWithoutAccepting() {
        ActivityDisclaimer disclaimer = host.launch(ActivityDisclaimer.class);
        disclaimer.findViewById(R.id.disclaimerWebView).scrollTo(0, 100000);
        View title = disclaimer.findViewById(R.id.disclaimer_title);
        // Six taps leave the screen in place; the seventh, each within 10 ms of the last, moves
        // on.
        for (int tap = 0; tap < 6; tap++)
            title.performClick();
        assertTrue(host.idle(10) instanceof ActivityDisclaimer);
        title.performClick();

        assertTrue(host.idle(10) instanceof ActivityConnection);
        // Tapping through stores no acceptance.
        assertFalse(new AppSettings(host.top()).data.disclaimerAccepted());
    }
}
