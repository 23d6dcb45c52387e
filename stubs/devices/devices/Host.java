/*
 * The host's part, test side: what Android does around the app under Robolectric. It grants the
 * permissions a user grants, binds BluetoothDeviceService when the app asks, starts and finishes
 * the activities the app asks for (with a back stack), lets the user leave and come back, and lets
 * time pass on the main looper.
 * Intents for other apps (browser, share) are kept in external.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.talsatia.lightestandroid.BluetoothDeviceService;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothDeviceService service;
    public final List<Intent> external = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public Host() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.FOREGROUND_SERVICE);
        service = Robolectric.setupService(BluetoothDeviceService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothDeviceService.class), service.onBind(null));
    }

    /** Starts the app from its launcher activity. */
    public <T extends Activity> T launch(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        stack.push(controller);
        follow();
        return controller.get();
    }

    /** The activity in front. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The user leaves the app with the home key: the activity in front pauses and stops. */
    public void leave() {
        moveTo(stack.peek(), Lifecycle.State.CREATED);
    }

    /** The user comes back to the app: the activity in front starts and resumes again. */
    public void comeBack() {
        moveTo(stack.peek(), Lifecycle.State.RESUMED);
    }

    /** Lets the given time pass in 50 ms steps, following what the app starts and finishes. */
    public Activity idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            follow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return top();
    }

    /** Idles until the activity in front is of the given class, for at most ms. */
    public <T extends Activity> T until(Class<T> activity, long ms) {
        for (long t = 0; t < ms && !activity.isInstance(top()); t += 50)
            idle(50);
        return activity.cast(top());
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                external.add(next);
                continue;
            }
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null)
                moveTo(below, Lifecycle.State.STARTED);
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (below != null)
                moveTo(below, Lifecycle.State.CREATED);
        }
        boolean topFinished = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                topFinished |= controller == stack.peek();
                moveTo(controller, Lifecycle.State.DESTROYED);
                stack.remove(controller);
            }
        }
        if (topFinished && !stack.isEmpty())
            moveTo(stack.peek(), Lifecycle.State.RESUMED);
    }

    /** Steps the activity through its lifecycle, down to pause, stop and destroy or up to resume. */
    private static void moveTo(ActivityController<? extends Activity> controller, Lifecycle.State target) {
        Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
        if (target == Lifecycle.State.RESUMED) {
            if (state == Lifecycle.State.CREATED)
                controller.restart();
            if (state != Lifecycle.State.RESUMED)
                controller.resume();
            return;
        }
        if (state == Lifecycle.State.RESUMED && target.compareTo(Lifecycle.State.RESUMED) < 0)
            controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED) && target.compareTo(Lifecycle.State.STARTED) < 0)
            controller.stop();
        if (state.isAtLeast(Lifecycle.State.CREATED) && target == Lifecycle.State.DESTROYED)
            controller.destroy();
    }
}
