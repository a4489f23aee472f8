/*
 * Checks the login paths through MainActivity: an OFW and a linked member logging in, an already
 * signed-in user on start, and the refusals for empty fields, a wrong password, an unverified
 * email and a deactivated account. Users are signed out in between so each login starts fresh.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void anOfwAndAFamilyMemberReachTheDashboard() {
        String ofw = account("ana@example.com", "Ana", null, false);
        DashboardActivity dash = login("ana@example.com");
        assertEquals("Welcome, Ana Cruz", dash.tvTitle.getText().toString());
        // An OFW's header ID is its own uid, while the member below gets the OFW's uid.
        assertEquals(ofw, MainActivity.mainUser.getHeaderID(FirebaseAuth.getInstance()));

        FirebaseAuth.getInstance().signOut();
        account("ben@example.com", "Ben", ofw, false);
        dash = login("ben@example.com");
        assertEquals("Hey, you are a normal user!", dash.tvSubtitle.getText().toString());
        assertEquals(ofw, MainActivity.mainUser.headerID);
    }

    @Test
    public void aSignedInUserIsWelcomedBack() {
        account("cora@example.com", "Cora", null, false);
        FirebaseAuth.getInstance().signInWithEmailAndPassword("cora@example.com", "secret1");
        // When a user is already signed in, MainActivity greets them and hides the form, then
        // opens the dashboard after a delay; hence the 2.5 s wait.
        MainActivity main = startMain();
        assertEquals("Welcome back!", sweet().getTitleText());
        assertEquals(View.GONE, main.mlay.getVisibility());
        idle(2500);
        assertEquals("Welcome, Cora Cruz", next(main, DashboardActivity.class).tvTitle.getText().toString());

        // One whose record is gone is told so, signed out and shown the login form.
        String uid = account("dora@example.com", "Dora", null, false);
        db().child("users").child(uid).removeValue();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dora@example.com", "secret1");
        main = startMain();
        idle(2500);
        assertEquals("Your account details could not be found!", sweet().getContentText());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        // The login form returns only after a further delay.
        idle(3000);
        assertEquals(View.VISIBLE, main.mlay.getVisibility());
    }

    @Test
    public void loginErrors() {
        account("dan@example.com", "Dan", null, false);
        MainActivity main = startMain();
        main.btnLogin.performClick();
        assertEquals("Please fill in your credentials!", sweet().getContentText());

        main.etUsername.setText("dan@example.com");
        main.etPass.setText("wrong-one");
        main.btnLogin.performClick();
        idle(500);
        assertEquals("Invalid credentials, please try again!", sweet().getContentText());

        // This user is created through FirebaseAuth rather than account, so the email is
        // unverified; signing out leaves the login to the form.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eve@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        main.etUsername.setText("eve@example.com");
        main.etPass.setText("secret1");
        main.btnLogin.performClick();
        idle(500);
        assertTrue(sweet().getContentText().contains("not been email verified"));
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        String uid = account("fay@example.com", "Fay", null, false);
        // etPass still holds secret1, the password these accounts sign in with, so only the
        // username changes.
        db().child("users").child(uid).child("isDeactivated").setValue(true);
        main.etUsername.setText("fay@example.com");
        main.btnLogin.performClick();
        idle(500);
        assertTrue(sweet().getContentText().contains("deactivated by the administrator"));
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        // A refused login keeps the screen open until the notice is confirmed; confirming closes
        // MainActivity without starting the dashboard.
        assertFalse(main.isFinishing());
        confirm(sweet());
        assertTrue(main.isFinishing());
        assertEquals(null, started(main, DashboardActivity.class));
    }
}
