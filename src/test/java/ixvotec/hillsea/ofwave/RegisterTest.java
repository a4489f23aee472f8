/*
 * Drives the registration screen under Robolectric through its own widgets. One test registers an
 * OFW with a picture, builds an invite code from that OFW's uid, registers a member with it and
 * checks the link from both logins. The other test fixes one form mistake per step, so each error
 * shows only once the earlier checks pass.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    /**
     * Reaches the screen as a user would, by tapping the register link on the main screen, and
     * returns the activity that tap started.
     */
    static RegisterAct openRegister() {
        MainActivity main = startMain();
        main.tvRegister.performClick();
        return next(main, RegisterAct.class);
    }

    /**
     * The last name is fixed as "Reyes" and the birthdate is whatever date the picker offers when
     * accepted; callers pick the rest.
     */
    static void fill(RegisterAct reg, String first, String email, String pass, String confirm) {
        reg.etFirstName.setText(first);
        reg.etLastName.setText("Reyes");
        reg.etBirthdate.performClick();
        positive(alert());
        reg.etEmail.setText(email);
        reg.etPass.setText(pass);
        reg.etConfPass.setText(confirm);
    }

    @Test
    public void anOfwWithAPictureAndAMemberWithTheCodeRegisterAndLogIn() throws Exception {
        RegisterAct reg = openRegister();
        fill(reg, "Lina", "lina@example.com", "secret1", "secret1");
        reg.imProfPic.performClick();
        pickPicture(reg, pictureFile("face.png", Color.MAGENTA));
        // Yes marks this account as an OFW. Answering no, as the member does below, is what brings
        // up the invite code dialog.
        reg.btnYes.performClick();
        reg.btnRegister.performClick();
        idle(500);
        assertEquals("Registered!", sweet().getTitleText());
        confirm(sweet());
        assertTrue(reg.isFinishing());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        DashboardActivity dash = login("lina@example.com");
        String ofw = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A middle name left empty is stored as "--", which UserData.getFullName treats as
        // missing.
        assertEquals("--", read("users/" + ofw + "/middlename").getValue());
        assertNotEquals("na", MainActivity.mainUser.profPic);
        assertTrue(MainActivity.mainUser.actualPicUrl.startsWith("file:"));
        FirebaseAuth.getInstance().signOut();

        reg = openRegister();
        fill(reg, "Marco", "marco@example.com", "secret2", "secret2");
        reg.btnNo.performClick();
        reg.btnRegister.performClick();
        AlertDialog code = alert();
        // The code is "OFWAVE:OFW:JOIN:" plus the first six characters of the OFW's uid, so a uid
        // starting "Ab12Cd34" would give "OFWAVE:OFW:JOIN:Ab12Cd".
        find(code.getWindow().getDecorView(), EditText.class).setText("OFWAVE:OFW:JOIN:" + ofw.substring(0, 6));
        positive(code);
        idle(500);
        assertEquals("Registered!", sweet().getTitleText());
        // The member's uid is the first child of members/<OFW uid>. Its users entry keeps "na" for
        // the picture because none was chosen.
        assertEquals("na", read("users").child(read("members/" + ofw).getChildren().iterator().next().getValue(String.class)).child("profPic").getValue());

        MainActivity main = startMain();
        main.etUsername.setText("marco@example.com");
        main.etPass.setText("secret2");
        main.btnLogin.performClick();
        idle(500);
        next(main, DashboardActivity.class);
        assertEquals(ofw, MainActivity.mainUser.headerID);
        FirebaseAuth.getInstance().signOut();

        dash = login("lina@example.com");
        dash.findViewById(R.id.menu_menu).performClick();
        idle(500);
        View member = dash.otherFragment.acctsList.getChildAt(1);
        assertEquals("Marco Reyes", text(member, R.id.tvName));
        assertEquals(View.VISIBLE, member.findViewById(R.id.btnClose).getVisibility());
    }

    @Test
    public void mistakesShowTheirError() {
        account("taken@example.com", "Tom", null, false);
        RegisterAct reg = openRegister();
        reg.btnRegister.performClick();
        assertEquals("Please fill in all the required fields!", sweet().getContentText());

        fill(reg, "Nina", "nina@example.com", "secret1", "secret9");
        reg.btnRegister.performClick();
        assertEquals("The passwords do not match!", sweet().getContentText());

        reg.etConfPass.setText("secret1");
        reg.btnRegister.performClick();
        assertEquals("Please tell us if you are an OFW!", sweet().getContentText());

        reg.btnNo.performClick();
        reg.btnRegister.performClick();
        AlertDialog code = alert();
        find(code.getWindow().getDecorView(), EditText.class).setText("zzzzzz");
        positive(code);
        idle(500);
        assertEquals("The invite code matches no OFW!", sweet().getContentText());

        // Switching back to yes skips the invite code, so the attempt reaches account creation,
        // where the taken email fails.
        reg.btnYes.performClick();
        reg.etEmail.setText("taken@example.com");
        reg.btnRegister.performClick();
        idle(500);
        assertTrue(sweet().getContentText().contains("already in use"));

        reg.etEmail.setText("nina@example.com");
        // "abc" passes the form's own checks, since both fields match, and is refused only at
        // account creation for being under six characters.
        reg.etPass.setText("abc");
        reg.etConfPass.setText("abc");
        reg.btnRegister.performClick();
        idle(500);
        assertTrue(sweet().getContentText().contains("at least 6 characters"));
    }
}
