/*
 * Runs the entry screen. It first checks runtime permissions, then after a splash delay either
 * resumes a stored Firebase session or shows the login form. A manual login signs in with email
 * and password and requires a verified email. Both paths then read users/<uid> into the static
 * mainUser, which DashboardActivity reads. For non-OFW users it also finds headerID in the members
 * node. The field sad holds one progress dialog, created by checkForLoggedInUsers or contLogin and
 * dismissed by openDashboard, loginFailed or an error path, so those must run after one of the
 * creators.
 */
package ixvotec.hillsea.ofwave;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    ImageView imageView, imageVieww;
    LinearLayout mlay;
    EditText etUsername, etPass;
    Button btnLogin;
    TextView tvRegister;
    FirebaseAuth mAuth;
    FirebaseDatabase mdb;
    SweetAlertDialog sad;
    SmoothProgressBar pbLoading;
    /**
     * Null until loadCurrentUserData sets it; DashboardActivity sets it back to null on logout.
     */
    public static UserData mainUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_main);
        mAuth = FirebaseAuth.getInstance();
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        ViewGroup rootLay = findViewById(R.id.rootLay);
        rootLay.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        imageView = findViewById(R.id.imageView);
        imageVieww = findViewById(R.id.imageVieww);
        mlay = findViewById(R.id.mlay);
        etUsername = findViewById(R.id.etUsername);
        etPass = findViewById(R.id.etPass);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty. Whitespace counts as content, and an empty field
                // shows an error without any sign-in call.
                if (etUsername.getText().toString().length() > 0 && etPass.getText().toString().length() > 0) {
                    contLogin();
                } else {
                    RegisterAct.showError(MainActivity.this, "Oops!", "Please fill in your credentials!");
                }
            }
        });
        tvRegister = findViewById(R.id.tvRegister);
        pbLoading = findViewById(R.id.pbLoading);
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerAct();
            }
        });

        // The splash flow starts only from checkPermission: directly when everything is already
        // granted, or later through onRequestPermissionsResult.
        checkPermission();
    }

    public void initStart() {
        // A one-second wait with an empty onTick. When it ends, the logo and progress bar appear
        // and the stored session is checked.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                imageView.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.VISIBLE);
                checkForLoggedInUsers();
            }
        }.start();
    }

    /**
     * Matched in onRequestPermissionsResult to pick out this request's answer.
     */
    private static final int PERMISSION_REQUEST_CODE = 100; // Request code
    private int permissionIndex = 0;

    private void checkPermission() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean writeGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean mediaLocationGranted = true;
        // ACCESS_MEDIA_LOCATION exists from API 29 (Q). Below that it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        if (cameraGranted && mediaLocationGranted && writeGranted) {
            initStart();
        } else {
            List<String> toPermission = new ArrayList<>();
            if (!cameraGranted) {
                toPermission.add(Manifest.permission.CAMERA);
            }
            // Write storage is requested only below Q. For example, on API 33 with camera and
            // media location granted but write denied, nothing is added, the list stays empty and
            // initStart runs.
            if (!writeGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                toPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!mediaLocationGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                toPermission.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
            if (toPermission.size() > 0) {
                ActivityCompat.requestPermissions(this, toPermission.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            } else {
                initStart();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array leads to neither initStart nor finish, so the screen stays as
            // it was.
            if (grantResults.length > 0) {
                boolean allPermissionsGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                // A single denial in the array is enough to finish the activity.
                if (allPermissionsGranted) {
                    // All permissions granted, continue to initStart
                    initStart();
                } else {
                    // Some permissions were denied, so close the activity
                    finish();
                }
            }
        }
    }

    public void checkForLoggedInUsers() {
        // A stored session skips the form. A progress dialog shows for 2000 ms, then the user data
        // loads on the main thread.
        if (mAuth.getCurrentUser() != null) {
            // The dialog is kept in the field so that openDashboard can dismiss it later.
            sad = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            sad.setTitle("Welcome back!");
            sad.setContentText("Please wait...");
            sad.show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadCurrentUserData();
                        }
                    });
                }
            }, 2000);
        } else {
            initMain();
        }
    }

    public void registerAct() {
        startActivity(new Intent(this, RegisterAct.class));
    }

    public void initMain() {

        // Waits two seconds, then slides the logo to y=20 over 800 ms. Only when the animation
        // ends are the progress bar hidden and the form shown.
        new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                imageView.animate().y(20f).setDuration(800).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pbLoading.setVisibility(View.GONE);
                        mlay.setVisibility(View.VISIBLE);
                        super.onAnimationEnd(animation);
                    }
                });
            }
        }.start();
    }

    public void loadCurrentUserData() {
        // A fresh UserData replaces any earlier one before the read starts. getCurrentUser() must
        // be non-null here, which both callers ensure.
        mainUser = new UserData();
        mdb.getReference().child("users").child(mAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // When the users node is missing, the login ends with an error.
                if (snapshot.exists()) {
                    // Boolean.TRUE.equals turns a missing or null value into false.
                    mainUser.newUser = Boolean.TRUE.equals(snapshot.child("newUser").getValue(Boolean.class));
                    mainUser.isOfw = Boolean.TRUE.equals(snapshot.child("isOfw").getValue(Boolean.class));
                    mainUser.birthDate = snapshot.child("birthdate").getValue(String.class);
                    mainUser.firstName = snapshot.child("firstname").getValue(String.class);
                    mainUser.lastName = snapshot.child("lastname").getValue(String.class);
                    mainUser.middleName = snapshot.child("middlename").getValue(String.class);
                    mainUser.profPic = snapshot.child("profPic").getValue(String.class);
                    // isApproved stays false unless the node holds true.
                    mainUser.isApproved = false;
                    if (snapshot.child("isApproved").exists()) {
                        mainUser.isApproved = Boolean.TRUE.equals(snapshot.child("isApproved").getValue(Boolean.class));
                    }
                    if (snapshot.child("isDeactivated").exists()) {
                        // A deactivated account is signed out and sent out through the dialog. The
                        // return keeps openDashboard from running.
                        if (snapshot.child("isDeactivated").getValue(Boolean.class)) {
                            mAuth.signOut();
                            MainActivity.this.sad.dismiss();
                            SweetAlertDialog sad = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE);
                            sad.setTitle("Oops!");
                            sad.setContentText("You have been deactivated by the administrator! Please contact help for more information!");
                            sad.setConfirmButton("Ok", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    finish();
                                }
                            });
                            sad.show();
                            return;
                        }
                    }
                    // Non-OFW users are looked up in members/<header>/<member>. The key of a
                    // header holding a member value equal to the uid becomes headerID, and
                    // openDashboard follows.
                    if (!mainUser.isOfw) {
                        mdb.getReference().child("members").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                for (DataSnapshot header : snapshot.getChildren()) {
                                    for (DataSnapshot member : header.getChildren()) {
                                        // For example, members/h1/{m1:"uidA"} with uid "uidA"
                                        // gives headerID "h1". Each member value is read as a
                                        // String.
                                        if (member.getValue(String.class).equals(mAuth.getCurrentUser().getUid())) {
                                            mainUser.headerID = header.getKey();
                                            openDashboard();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                loginFailed("Could not load your account, please try again!");
                            }
                        });
                    } else {
                        // OFW users skip the members lookup, so headerID is not set here.
                        openDashboard();
                    }
                } else {
                    loginFailed("Your account details could not be found!");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                loginFailed("Could not load your account, please try again!");
            }
        });
    }

    /**
     * Ends a login whose account could not be loaded: signed out, as after any failed login, and
     * back at the login form with the reason.
     */
    public void loginFailed(String message) {
        // The progress dialog is dismissed first, so the sad field must already hold one. initMain
        // replays the two-second wait and the slide-in before the form returns.
        sad.dismiss();
        mAuth.signOut();
        initMain();
        RegisterAct.showError(this, "Oops!", message);
    }

    /**
     * Returns the value of the first entry in the map's iteration order, or null for an empty map.
     * For example, a LinkedHashMap {a:1, b:2} gives 1, while for a HashMap that order is not
     * insertion order.
     */
    public static <T, S> S getFirstValue(Map<T, S> map) {
        Iterator<Map.Entry<T, S>> iterator = map.entrySet().iterator();

        if (iterator.hasNext()) {
            Map.Entry<T, S> firstEntry = iterator.next();
            return firstEntry.getValue();
        } else {
            return null; // Map is empty
        }
    }

    public void openDashboard() {
        sad.dismiss();
        Intent i;
        if (mainUser.newUser) {
            i = new Intent(this, DashboardActivity.class);
        } else {
            i = new Intent(this, DashboardActivity.class);
        }
        // The dashboard becomes the root of a new task with this screen cleared, so Back cannot
        // return to the login form.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    public void contLogin() {
        sad = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitle("Logging in...");
        sad.setContentText("Please wait...");
        // Not cancelable, so the dialog stays up until the sign-in result arrives.
        sad.setCancelable(false);
        sad.show();
        mAuth.signInWithEmailAndPassword(etUsername.getText().toString(), etPass.getText().toString()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // An unverified account is signed out at once, so the next launch finds no
                    // stored session. Any sign-in failure, whatever its cause, shows the same
                    // invalid-credentials message.
                    if (mAuth.getCurrentUser().isEmailVerified()) {
                        loadCurrentUserData();
                    } else {
                        mAuth.signOut();
                        sad.dismiss();
                        RegisterAct.showError(MainActivity.this, "Oops!", "Your account has not been email verified yet! Please check your mailbox.");
                    }
                } else {
                    sad.dismiss();
                    RegisterAct.showError(MainActivity.this, "Oops!", "Invalid credentials, please try again!");
                }
            }
        });
    }

}
