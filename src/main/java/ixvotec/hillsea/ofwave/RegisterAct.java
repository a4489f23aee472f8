/*
 * Creates an account from a sign-up form, either as an OFW or as a family member linked to one.
 * register checks the form, then goes straight to createAccount for an OFW, or, for a family
 * member, goes through askInviteCode and findOfw to turn the typed code into the OFW's uid.
 * createAccount creates the Firebase Auth user, uploads the optional picture, and hands the result
 * to writeUser. writeUser stores the profile and, for a member, the members link, then
 * finishRegistration ends the flow. The fields isOfw and profPicUri carry the user's choices into
 * that chain, and the field sad holds whichever progress or result dialog is open.
 */
package ixvotec.hillsea.ofwave;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Creates an account, for an OFW or for a family member who joins an OFW with the invite code
 * shown on the OFW's Menu tab. The user is written to users/<uid> with the keys
 * MainActivity.loadCurrentUserData reads; a member's uid is also added under members/<OFW uid>.
 */
public class RegisterAct extends AppCompatActivity {

    ImageView imProfPic, btnBack;
    EditText etFirstName, etMiddleName, etLastName, etBirthdate, etEmail, etPass, etConfPass;
    Button btnYes, btnNo, btnRegister;
    FirebaseAuth mAuth;
    FirebaseDatabase mdb;
    FirebaseStorage fs;
    /**
     * Holds the progress or success dialog, so closeDiag can dismiss it; error dialogs from
     * showError are never stored here.
     */
    SweetAlertDialog sad;

    /**
     * Null until the OFW question is answered.
     */
    Boolean isOfw = null;
    /**
     * Set only by onActivityResult when the picker returns a picture; while it is null,
     * createAccount stores "na" instead of uploading.
     */
    Uri profPicUri = null;

    /**
     * Shows an error dialog with an Ok button that closes it.
     */
    public static void showError(Context context, String title, String message) {
        // Static and given a Context, so any screen can call it; each call builds a new dialog
        // that sad does not track.
        SweetAlertDialog sad = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
        sad.setTitle(title);
        sad.setContentText(message);
        sad.setConfirmButton("Ok", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sad.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the light theme before the layout is inflated, so this screen ignores the
        // system's dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_register);
        mAuth = FirebaseAuth.getInstance();
        // The database is chosen by its URL; AppTest.db opens the same URL, so the tests read the
        // tree this screen writes.
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        fs = FirebaseStorage.getInstance();

        imProfPic = findViewById(R.id.imProfPic);
        btnBack = findViewById(R.id.btnBack);
        etFirstName = findViewById(R.id.etFirstName);
        etMiddleName = findViewById(R.id.etMiddleName);
        etLastName = findViewById(R.id.etLastName);
        etBirthdate = findViewById(R.id.etBirthdate);
        etEmail = findViewById(R.id.etEmail);
        etPass = findViewById(R.id.etPass);
        etConfPass = findViewById(R.id.etConfPass);
        btnYes = findViewById(R.id.btnYes);
        btnNo = findViewById(R.id.btnNo);
        btnRegister = findViewById(R.id.btnRegister);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        imProfPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 21 must match the check in onActivityResult.
                ImagePicker.Companion.with(RegisterAct.this)
                        .crop()
                        .compress(512)
                        .start(21);
            }
        });
        etBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDate();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerOfw(true);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerOfw(false);
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    /**
     * The chosen answer stays opaque and the other fades.
     */
    public void answerOfw(boolean ofw) {
        isOfw = ofw;
        // For example, answerOfw(false) sets Yes to alpha 0.4 and No to 1, and a later tap on Yes
        // swaps them.
        btnYes.setAlpha(ofw ? 1f : 0.4f);
        btnNo.setAlpha(ofw ? 0.4f : 1f);
    }

    public void selectDate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Birthdate");
        final DatePicker datePicker = new DatePicker(this);
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date; the null listener means nothing is read until OK is
        // pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        builder.setView(datePicker);
        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
            // A fresh Calendar keeps the current time of day and takes only the chosen year, month
            // and day, so the stored text depends only on the date.
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            // The birthdate is kept as formatted text, and writeUser stores that text unchanged.
            etBirthdate.setText(Add.convertTimestampToDateOnly(selectedCalendar.getTimeInMillis()));
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Checks run in order, and only the first failure is shown: empty fields, then mismatched
     * passwords, then the unanswered OFW question; names and e-mail are trimmed, but password and
     * birthdate are not.
     */
    public void register() {
        // The middle name is the only field that may stay empty.
        if (etFirstName.getText().toString().trim().isEmpty() || etLastName.getText().toString().trim().isEmpty() ||
                etBirthdate.getText().toString().isEmpty() || etEmail.getText().toString().trim().isEmpty() ||
                etPass.getText().toString().isEmpty() || etConfPass.getText().toString().isEmpty()) {
            showError(this, "Oops!", "Please fill in all the required fields!");
        } else if (!etPass.getText().toString().equals(etConfPass.getText().toString())) {
            showError(this, "Oops!", "The passwords do not match!");
        } else if (isOfw == null) {
            showError(this, "Oops!", "Please tell us if you are an OFW!");
        } else if (isOfw) {
            createAccount(null);
        } else {
            askInviteCode();
        }
    }

    /**
     * A family member types the OFW's invite code, or pastes the text of its QR code
     * ("OFWAVE:<type>:JOIN:<code>").
     */
    public void askInviteCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        et.setHint("Invite code");
        builder.setTitle("Join your OFW");
        builder.setMessage("Enter the invite code shown on your OFW's Menu tab:");
        builder.setView(et);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Confirm", (dialog, which) -> {
            String code = et.getText().toString().trim();
            // Only a full QR text is cut down: "OFWAVE:x:JOIN:abc123" becomes "abc123", taken
            // after the last ":JOIN:" (6 characters); a plain code passes through unchanged.
            if (code.matches("OFWAVE:.*:JOIN:.+")) {
                code = code.substring(code.lastIndexOf(":JOIN:") + 6);
            }
            // Called even when the code is empty; findOfw then matches no user and reports the
            // error.
            findOfw(code);
        });
        builder.show();
    }

    public void findOfw(String code) {
        showProgressDiag();
        // Reads the whole users node once and searches it on the client.
        mdb.getReference().child("users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot user : snapshot.getChildren()) {
                    // Takes the first user, in snapshot order, whose key begins with the code and
                    // whose isOfw is true. A prefix of the uid is enough, and an empty code
                    // matches nothing.
                    if (code.length() > 0 && user.getKey().startsWith(code) && Boolean.TRUE.equals(user.child("isOfw").getValue(Boolean.class))) {
                        // The progress dialog stays open here; createAccount's showProgressDiag
                        // closes and replaces it.
                        createAccount(user.getKey());
                        return;
                    }
                }
                closeDiag();
                showError(RegisterAct.this, "Oops!", "The invite code matches no OFW!");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read only closes the dialog, with no message to the user.
                closeDiag();
            }
        });
    }

    /**
     * ofwUid is null for an OFW, or the uid of the OFW a family member joins.
     */
    public void createAccount(String ofwUid) {
        showProgressDiag();
        // The e-mail is trimmed, as in the form check, but the password is sent exactly as typed.
        mAuth.createUserWithEmailAndPassword(etEmail.getText().toString().trim(), etPass.getText().toString()).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    closeDiag();
                    // Shows the failure message from Firebase Auth, and no data is written.
                    showError(RegisterAct.this, "Oops!", task.getException().getMessage());
                    return;
                }
                // A successful sign-up leaves the new account signed in, so getCurrentUser returns
                // it here.
                String uid = mAuth.getCurrentUser().getUid();
                if (profPicUri == null) {
                    writeUser(uid, ofwUid, "na");
                    return;
                }
                // UserData.fetchProfilePic reads the picture back from ProfPics/<profPic>.
                String picName = uid + "_" + System.currentTimeMillis() / 1000L + ".jpg";
                fs.getReference().child("ProfPics/" + picName).putFile(profPicUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        writeUser(uid, ofwUid, picName);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // writeUser is not reached on a failed upload, so no users entry is
                        // written.
                        closeDiag();
                        showError(RegisterAct.this, "Oops!", "Failed to upload the profile picture: " + e.getMessage());
                    }
                });
            }
        });
    }

    public void writeUser(String uid, String ofwUid, String profPic) {
        String middleName = etMiddleName.getText().toString().trim();
        HashMap<String, Object> user = new HashMap<>();
        user.put("firstname", etFirstName.getText().toString().trim());
        // UserData.getFullName treats "--" as no middle name.
        user.put("middlename", middleName.isEmpty() ? "--" : middleName);
        user.put("lastname", etLastName.getText().toString().trim());
        user.put("birthdate", etBirthdate.getText().toString());
        // The role comes from whether an OFW uid was found, not from the isOfw field.
        user.put("isOfw", ofwUid == null);
        // Each new account starts unapproved and marked as new.
        user.put("isApproved", false);
        user.put("newUser", true);
        user.put("profPic", profPic);
        // updateChildren merges these keys into users/<uid> and leaves any other keys under it in
        // place.
        mdb.getReference().child("users").child(uid).updateChildren(user).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Runs whether or not the write succeeded, because the task's result is not
                // checked.
                if (ofwUid == null) {
                    finishRegistration();
                } else {
                    // MainActivity and OtherFragment find a member by its uid among the values
                    // under members/<OFW uid>.
                    HashMap<String, Object> member = new HashMap<>();
                    // Key and value are both the member's uid, for example members/<OFW uid>/u2 =
                    // "u2".
                    member.put(uid, uid);
                    mdb.getReference().child("members").child(ofwUid).updateChildren(member).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            finishRegistration();
                        }
                    });
                }
            }
        });
    }

    /**
     * The user must verify the e-mail before the first login, so the new session is closed.
     */
    public void finishRegistration() {
        // The e-mail is sent before signOut, because it needs the current user.
        mAuth.getCurrentUser().sendEmailVerification();
        mAuth.signOut();
        closeDiag();
        sad = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        sad.setTitle("Registered!");
        sad.setContentText("Please check your mailbox and verify your e-mail before logging in.");
        // Cannot be cancelled, so only Ok closes it, and that also finishes the screen.
        sad.setCancelable(false);
        sad.setConfirmButton("Ok", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                finish();
            }
        });
        sad.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 21 with RESULT_OK and data keeps the picture and previews it through Glide.
        if (requestCode == 21 && resultCode == RESULT_OK && data != null) {
            profPicUri = data.getData();
            Glide.with(this).load(profPicUri).into(imProfPic);
        } else if (requestCode == 21) {
            Toast.makeText(this, "No picture selected", Toast.LENGTH_SHORT).show();
        }
    }

    public void showProgressDiag() {
        // Closes any earlier dialog first, so only one progress dialog is open at a time.
        closeDiag();
        sad = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        sad.setTitle("Loading");
        sad.setContentText("Please wait...");
        sad.setCancelable(false);
        sad.show();
    }

    public void closeDiag() {
        // sad is null until the first dialog is made.
        if (sad != null) {
            sad.dismiss();
        }
    }
}
