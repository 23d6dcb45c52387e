/*
 * The start: runs the app from its launcher under Robolectric with the device stand-ins in range (a
 * motor controller, a display in DFU mode, a heart-rate sensor), and goes the first way a user goes: accept the disclaimer, tap the listed controller,
 * reach the hub, look at the statistics and come back. Each screen's visible texts are printed
 * and a PNG of it is saved under target/screens. Run it with: mvn test -Dtest=Start
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatia.lightestandroid.ActivityConnection;
import com.talsatia.lightestandroid.ActivityDisclaimer;
import com.talsatia.lightestandroid.ActivityPortrait;
import com.talsatia.lightestandroid.ActivityStatistics;
import com.talsatia.lightestandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private int screens = 0;

    @Test
    public void start() throws IOException {
        Host host = new Host();
        MotorController motor = new MotorController("C4:4F:33:12:34:56", "MOTOR 1234");
        motor.value(0x274, 8);          // motor pole pairs
        motor.value(1168, 1234.5f);     // distance, left column
        motor.value(1172, 321.25f);     // distance, right column
        motor.bit(4256, true);          // statistics rows on
        motor.bit(4257, true);
        Peripheral[] inRange = {motor, new DfuModeDevice("E1:22:33:44:55:66", "DfuTarg"),
                new HeartRateSensor("D0:11:22:33:44:55", "HRM 1")};

        Activity screen = host.launch(ActivityDisclaimer.class);
        show(screen, "disclaimer");
        screen.findViewById(R.id.disclaimerWebView).scrollTo(0, 100000);
        screen.findViewById(R.id.acceptButton).performClick();

        screen = host.until(ActivityConnection.class, 1000);
        host.idle(300);
        for (Peripheral device : inRange)
            device.advertise();
        host.idle(100);
        show(screen, "connection");
        ListView devices = screen.findViewById(R.id.devices_list);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);

        screen = host.until(ActivityPortrait.class, 10000);
        host.idle(1000);
        show(screen, "hub");
        screen.findViewById(R.id.statisticsButton).performClick();

        screen = host.until(ActivityStatistics.class, 1000);
        host.idle(3000);
        show(screen, "statistics");
        screen.findViewById(R.id.exit_button).performClick();

        show(host.until(ActivityPortrait.class, 1000), "hub");
    }

    /** Prints the screen's visible texts and saves it as a PNG. */
    private void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")" + texts);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++screens, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
