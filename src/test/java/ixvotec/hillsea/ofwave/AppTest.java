package ixvotec.hillsea.ofwave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        Add.passedUri = null;
        controllers.clear();
    }

    /** The controller of each activity that next() started, to end or recreate it. */
    static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Ends activity, with its pending work left to run, as the system does once it has left. */
    static void destroy(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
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
        if (shadowOf(main).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
            int[] granted = new int[asked.length];
            shadowOf(main.getApplication()).grantPermissions(asked);
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(100, asked, granted);
        }
        idle(5000);
        return main;
    }

    /** Starts, as the system would, the activity that from last asked to start. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from, type);
        if (intent == null) {
            throw new AssertionError("no " + type.getSimpleName() + " was started");
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle(500);
        return controller.get();
    }

    /** The next intent from that starts an activity of that type, or null. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Answers the ImagePicker stand-in's request as the system would: its camera or picker
     * returns answer, and the picker's result goes back to caller.
     */
    static void pickPicture(Activity caller, Intent answer) {
        Intent toPicker = started(caller, com.github.dhaval2404.imagepicker.ImagePickerActivity.class);
        Activity picker = Robolectric.buildActivity(com.github.dhaval2404.imagepicker.ImagePickerActivity.class, toPicker).setup().get();
        Intent ask = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(ask, Activity.RESULT_OK, answer);
        shadowOf(caller).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(500);
    }

    /** A picture file of the test, as the device's picture picker would return it. */
    static Intent pictureFile(String name, int color) throws java.io.IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(android.net.Uri.fromFile(file));
    }

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/").getReference();
    }

    /**
     * A verified account with users/<uid> as RegisterAct writes it; a family member also under
     * members/<ofwUid>. Returns the uid.
     */
    static String account(String email, String first, String ofwUid, boolean approved) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        String uid = auth.getCurrentUser().getUid();
        auth.getCurrentUser().sendEmailVerification();
        auth.signOut();
        Map<String, Object> user = new HashMap<>();
        user.put("firstname", first);
        user.put("middlename", "--");
        user.put("lastname", "Cruz");
        user.put("birthdate", "May 1, 1990");
        user.put("isOfw", ofwUid == null);
        user.put("isApproved", approved);
        user.put("newUser", true);
        user.put("profPic", "na");
        db().child("users").child(uid).updateChildren(user);
        if (ofwUid != null) {
            db().child("members").child(ofwUid).child(uid).setValue(uid);
        }
        return uid;
    }

    /** Logs in from the login form and returns the dashboard it opens. */
    static DashboardActivity login(String email) {
        MainActivity main = startMain();
        main.etUsername.setText(email);
        main.etPass.setText("secret1");
        main.btnLogin.performClick();
        idle(500);
        return next(main, DashboardActivity.class);
    }

    static final long DAY = 24L * 60 * 60 * 1000;

    /** A budget as Add.saveall writes it, from start to end days from now. */
    static void budget(String uid, String key, String category, String rule, double amount, int start, int end) {
        long now = System.currentTimeMillis();
        Map<String, Object> b = new HashMap<>();
        b.put("category", category);
        b.put("note", "No Note");
        b.put("budgetrule", rule);
        b.put("budget", amount);
        b.put("firstDate", now + start * DAY);
        b.put("lastDate", now + end * DAY);
        b.put("created", now + start * DAY);
        db().child("budgets").child(uid).child(key).updateChildren(b);
    }

    /** An expense as Add.saveAllExpense writes it, under node (expenses, expensesTwo, ...). */
    static void expense(String node, String uid, String budgetKey, String key, String category, double amt, long dte) {
        Map<String, Object> e = new HashMap<>();
        e.put("category", category);
        e.put("note", "No Note");
        e.put("amt", amt);
        e.put("dte", dte);
        e.put("created", dte);
        db().child(node).child(uid).child(budgetKey).child(key).updateChildren(e);
    }

    /** Opens the drop-down and picks the item whose text holds item, as the user would. */
    static void pick(com.tiper.MaterialSpinner spinner, String item) {
        spinner.getEditText().performClick();
        ListView list = alert().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(item)) {
                list.performItemClick(null, i, i);
                idle(300);
                return;
            }
        }
        throw new AssertionError(item + " is not in the list");
    }

    static androidx.appcompat.app.AlertDialog alert() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void positive(androidx.appcompat.app.AlertDialog dialog) {
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /** What the app wrote at path. */
    static DataSnapshot read(String path) {
        List<DataSnapshot> got = new ArrayList<>();
        db().child(path).addListenerForSingleValueEvent(new ListenerAdapter(got::add));
        idle(100);
        return got.get(0);
    }

    static SweetAlertDialog sweet() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(Dialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle(500);
    }

    /** Picks the item at position in the PowerMenu shown last. */
    static void pickMenu(int position) {
        tapMenu(position);
        idle(500);
    }

    /** The pick alone, with what it asked for still to run. */
    static void tapMenu(int position) {
        idle(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
