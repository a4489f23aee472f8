/*
 * Checks the menu tab: the profile text, the invite code with its QR image and copy on long press,
 * and the family list where the OFW approves or unapproves a member. menuTab opens the tab from
 * the bottom navigation, and row finds a list entry by name, failing the test when none matches.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTabTest extends AppTest {

    static OtherFragment menuTab(DashboardActivity dash) {
        dash.findViewById(R.id.menu_menu).performClick();
        idle(500);
        return dash.otherFragment;
    }

    static View row(OtherFragment menu, String name) {
        for (int i = 0; i < menu.acctsList.getChildCount(); i++) {
            // Rows are matched on name text, so with duplicate names the first row is returned.
            if (text(menu.acctsList.getChildAt(i), R.id.tvName).equals(name)) {
                return menu.acctsList.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void profileInviteCodeFamilyAndApproval() {
        String ofw = account("yul@example.com", "Yul", null, false);
        String member = account("zed@example.com", "Zed", ofw, false);
        DashboardActivity dash = login("yul@example.com");
        OtherFragment menu = menuTab(dash);
        assertEquals("Yul Cruz", menu.tvName.getText().toString());
        // The text is the account type, the birth date, a blank line, then the email.
        assertEquals("OFW\nMay 1, 1990\n\nyul@example.com", menu.tvType.getText().toString());
        // The invite code is the first six characters of the OFW's uid, and a long press copies
        // exactly that.
        String code = ofw.substring(0, 6);
        assertTrue(menu.tvQrDesc.getText().toString().startsWith(code + "\n\n"));
        Bitmap qr = ((BitmapDrawable) menu.qrContainer.getDrawable()).getBitmap();
        assertTrue(qr.getWidth() > 0);

        menu.tvQrDesc.performLongClick();
        ClipboardManager clip = (ClipboardManager) dash.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(2, menu.acctsList.getChildCount());
        // The OFW's own row is marked (YOU) and has no close button.
        assertEquals("OFW  (YOU)", text(row(menu, "Yul Cruz"), R.id.tvDesc));
        assertEquals(View.GONE, row(menu, "Yul Cruz").findViewById(R.id.btnClose).getVisibility());
        View zed = row(menu, "Zed Cruz");
        assertEquals("Regular Family Member ", text(zed, R.id.tvDesc));
        // Each confirmed press of btnClose toggles approval: the first sets isApproved to true and
        // relabels the row, and the second sets it back to false.
        zed.findViewById(R.id.btnClose).performClick();
        confirm(sweet());
        idle(300);
        assertEquals(true, read("users/" + member + "/isApproved").getValue());
        assertEquals("Approved Family Member ", text(row(menu, "Zed Cruz"), R.id.tvDesc));

        row(menu, "Zed Cruz").findViewById(R.id.btnClose).performClick();
        confirm(sweet());
        idle(300);
        assertEquals(false, read("users/" + member + "/isApproved").getValue());

        FirebaseAuth.getInstance().signOut();
        // A member sees the same list, with no close button on any row.
        menu = menuTab(login("zed@example.com"));
        assertEquals("Family Member\nMay 1, 1990\n\nzed@example.com", menu.tvType.getText().toString());
        assertEquals(View.GONE, row(menu, "Yul Cruz").findViewById(R.id.btnClose).getVisibility());
        assertEquals(View.GONE, row(menu, "Zed Cruz").findViewById(R.id.btnClose).getVisibility());
    }
}
