/*
 * Checks that each link on the My Future and Tools tabs loads the expected address in the in-app
 * browser popup. browse clicks a link, reads the URL the popup's WebView last loaded, then closes
 * the popup with its button. The tests pass it guide cards read from the database, fixed shortcut
 * buttons, and links inside bottom sheets.
 */
package ixvotec.hillsea.ofwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** My Future and Tools: each link opens in the in-app browser popup, which Exit closes. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTest {

    /** The URL the browser popup loaded; then Exit closes it. */
    static String browse(View link) {
        link.performClick();
        idle(300);
        // The popup is the latest one Robolectric recorded for the whole app, so each link click
        // is followed by its own lookup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String url = shadowOf(find(popup.getContentView(), WebView.class)).getLastLoadedUrl();
        find(popup.getContentView(), Button.class).performClick();
        assertFalse(popup.isShowing());
        return url;
    }

    @Test
    public void myFutureSheetsShortcutsAndGuides() {
        // The map is reused for the second guide, so g2 keeps g1's dsc and img; only title and
        // link differ.
        Map<String, Object> guide = new HashMap<>();
        guide.put("title", "Saving on a salary");
        guide.put("dsc", "Set aside a share first.");
        guide.put("link", "https://example.org/guide-one");
        guide.put("img", "https://example.org/one.png");
        db().child("myfutureguides").child("g1").updateChildren(guide);
        guide.put("title", "Sending money home");
        guide.put("link", "https://example.org/guide-two");
        db().child("myfutureguides").child("g2").updateChildren(guide);
        account("wes@example.com", "Wes", null, false);
        DashboardActivity dash = login("wes@example.com");
        dash.findViewById(R.id.menu_myfuture).performClick();
        idle(800);
        MyFutureFragment future = dash.myFutureFragment;

        // Both guides get a card, and the second one's View button must open its own link.
        assertEquals(2, future.guidesContainer.getChildCount());
        assertEquals("Sending money home", text(future.guidesContainer.getChildAt(1), R.id.tvTitle));
        assertEquals("https://example.org/guide-two", browse(future.guidesContainer.getChildAt(1).findViewById(R.id.btnView)));

        assertEquals("https://owwa.gov.ph/?page_id=1441", browse(future.btnOwwa));
        assertEquals("https://dfa.gov.ph/", browse(future.btnDfa));
        assertEquals("https://dmw.gov.ph/archives/services/recruiters.html", browse(future.btnPoea));
        assertEquals("https://onlineservices.dmw.gov.ph/OnlineServices/POEAOnline.aspx", browse(future.btnDmw));

        // Each row holds the button that opens a bottom sheet, the id of a link inside that sheet,
        // and the URL it must load. Following the link also closes the sheet.
        Object[][] sheets = {
                {future.btnLearnGSP, R.id.btnThree, "https://www.pagibigfund.gov.ph/Membership_ModifiedPagIBIG2.html"},
                {future.btnEducPlans, R.id.btnFive, "https://www.allianzpnblife.ph/solutions/education.html"},
                {future.btnHealthInsu, R.id.btnOne, "https://www.philhealth.gov.ph/"},
                {future.btnEmergFund, R.id.btnOne, "https://www.sunlife.com.ph/en/insurance/business-owners-insurance-packages/bip-emergency-fund-lifetime-protection/"},
                {future.btnRetire, R.id.btnThree, "https://pera.seedbox.ph/home"}};
        for (Object[] sheet : sheets) {
            ((View) sheet[0]).performClick();
            idle(300);
            assertTrue(future.bsd.isShowing());
            // sheet[1] is boxed, so it is cast back to Integer for findViewById; the URL check
            // compares the strings with equals.
            assertEquals(sheet[2], browse(future.bsd.findViewById((Integer) sheet[1])));
            assertFalse(future.bsd.isShowing());
        }
    }

    @Test
    public void toolsTrackersAndCurrencyConverter() {
        account("xia@example.com", "Xia", null, false);
        DashboardActivity dash = login("xia@example.com");
        dash.findViewById(R.id.menu_tools).performClick();
        idle(500);
        ToolsFragment tools = dash.toolsFragment;
        assertEquals("https://www.westernunion.com/web/global-service/track-transfer", browse(tools.btnWestern));
        assertEquals("https://www.moneygram.com/mgo/us/en/helpcenter/selfservice/track/", browse(tools.btnMoneygram));
        assertEquals("https://www.worldremit.com/en/login", browse(tools.btnWorld));
        assertEquals("https://www.xoom.com/track-transaction", browse(tools.btnXoom));
        // The converter is loaded into the tab's WebView as HTML data rather than by URL, so the
        // check looks for its embed address inside that data.
        assertTrue(shadowOf(tools.wv).getLastLoadData().data.contains("oanda.com/embedded/converter"));
    }
}
