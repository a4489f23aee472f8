package ixvotec.hillsea.ofwave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would: from MainActivity, through the app's own classes and the
 * stand-ins of stubs/.
 */
public abstract class AppTest {

    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
        MainActivity.mainUser = null;
        HomeFragment.segPos = 0;
    }

    /** Lets the main thread run its due work and advances its clock by ms. */
    static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 100) {
            looper.idleFor(Duration.ofMillis(100));
        }
        looper.idle();
    }

    /** Idles until the condition holds, for work done off the main thread (OCR). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens MainActivity, answers the permission prompt Allow, and waits past the splash. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        shadowOf(main.getApplication()).grantPermissions(asked);
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(100, asked, granted);
        idle(5000);
        return main;
    }

    /** Starts, as the system would, the activity that from last asked to start. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no " + type.getSimpleName() + " was started");
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(500);
        return activity;
    }
}
