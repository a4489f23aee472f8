/*
 * Builds a screen of shortcuts to outside web pages. Fixed agency buttons open a page directly,
 * and five topic buttons each open a bottom sheet of further link buttons. A list of guide rows is
 * read once from Firebase Realtime Database and drawn into guidesContainer. Every link ends in
 * popupBrowser, which first closes any open sheet and then shows the page in a full-screen
 * PopupWindow holding a WebView and an Exit button. The fields bsd and popupWindow hold the most
 * recent sheet and popup, and each new one replaces the reference to the last.
 */
package ixvotec.hillsea.ofwave;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MyFutureFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    FirebaseAuth mAuth;
    FirebaseDatabase mdb;
    /**
     * Most recent popup made by popupBrowser; the Exit button of any popup dismisses whatever this
     * holds at the moment it is pressed.
     */
    PopupWindow popupWindow;
    /**
     * Most recent bottom sheet made by a show method; null until the first one runs, which the
     * close icons and popupBrowser both allow for.
     */
    BottomSheetDialog bsd;
    View rootView;
    /**
     * Looked up once in onCreateView; guidesContainer receives the rows built by initMyGuidesList.
     */
    LinearLayout btnOwwa, btnDfa, btnPoea, btnDmw, guidesContainer;
    Button btnLearnGSP, btnEducPlans, btnHealthInsu, btnEmergFund, btnRetire;
    public MyFutureFragment() {
        // Required empty public constructor
    }
    /**
     * Stores both values in the argument Bundle rather than in fields, since the framework keeps
     * arguments when it recreates the fragment and onCreate reads them back from there.
     */
    public static MyFutureFragment newInstance(String param1, String param2) {
        MyFutureFragment fragment = new MyFutureFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built through the empty constructor alone, and
        // then both values stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    //invest & SAVINGS
    public void showGSP(){
        // Inflated with no parent, so the root's layout attributes are not applied until the sheet
        // takes the view.
        final View v = LayoutInflater.from(this.getContext()).inflate(R.layout.governmentsavingsprogram,null);

        ImageView btnCl = v.findViewById(R.id.imageView2);
        // The listener reads bsd when clicked, not now, so it dismisses the sheet assigned just
        // below even though it is set up first.
        btnCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bsd != null)
                    bsd.dismiss();
            }
        });

        // Replaces any earlier sheet reference; an earlier sheet that is still showing is not
        // dismissed here.
        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(v);
        bsd.show();

        ///LINKS
        Button t1 = v.findViewById(R.id.btnOne);
        // Every link button closes this sheet through popupBrowser before the page opens, so the
        // sheet and the page are never shown together.
        t1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfundservices.com/PubReg/NewReg_Page.aspx");
            }
        });

        Button t2 = v.findViewById(R.id.btnTwo);
        t2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/Membership_RegularSavings.html");

            }
        });

        Button t3 = v.findViewById(R.id.btnThree);
        t3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/Membership_ModifiedPagIBIG2.html");

            }
        });
        Button t4 = v.findViewById(R.id.btnFour);
        t4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/pop.html");

            }
        });

        //=====================================
        Button o1 = v.findViewById(R.id.btnOnee);
        // Second group of link buttons in the same layout, with ids kept distinct from the first
        // group's.
        o1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/Availmentofnewloan.html");
            }
        });
        Button o2 = v.findViewById(R.id.btnTwoo);
        o2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/ItsTimetoHEAL/");
            }
        });
        Button o3 = v.findViewById(R.id.btnThreee);
        o3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/AffordableHousingLoan.html");
            }
        });
        Button o4 = v.findViewById(R.id.btnFourr);
        o4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/HomeSaverPrograms.html");
            }
        });
        Button o5 = v.findViewById(R.id.btnFivee);
        o5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/acquiredassets.html");
            }
        });
        //=====================================
        Button oo1 = v.findViewById(R.id.btnOneee);
        oo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/STL_MPL_Calamity.html");
            }
        });
        Button oo2 = v.findViewById(R.id.btnTwooo);
        oo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.pagibigfund.gov.ph/STL_MPL_Calamity.html#calamitylanding");
            }
        });
        Button oo3 = v.findViewById(R.id.btnOnes);
        oo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.sss.gov.ph/sss/appmanager/pages.jsp?page=ssbenefits");
            }
        });
        Button oo4 = v.findViewById(R.id.btnTwos);
        oo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.sss.gov.ph/sss/appmanager/viewArticle.jsp?page=sssloans");
            }
        });




    }
    //Insurance
    public void showEducPlans(){
        // Same steps as showGSP with another layout and five link buttons; ids such as btnOne
        // repeat across layouts, so each lookup runs against this sheet's own view v.
        final View v = LayoutInflater.from(this.getContext()).inflate(R.layout.educplans,null);
        ImageView btnCl = v.findViewById(R.id.imageView2);
        btnCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bsd != null)
                    bsd.dismiss();
            }
        });
        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(v);
        bsd.show();

        ///LINKS
        Button b1 = v.findViewById(R.id.btnOne);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.sunlife.com.ph/en/insurance/education/");
            }
        });
        Button b2 = v.findViewById(R.id.btnTwo);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.axa.com.ph/education");
            }
        });
        Button b3 = v.findViewById(R.id.btnThree);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.manulife.com.ph/products/education/education-builder.html");
            }
        });
        Button b4 = v.findViewById(R.id.btnFour);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.bdo.com.ph/bdo-life/education-plans");
            }
        });
        Button b5 = v.findViewById(R.id.btnFive);
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.allianzpnblife.ph/solutions/education.html");
            }
        });
    }
    public void showHealthInsu(){
        // A sheet with a single link button, built the same way as the others.
        final View v = LayoutInflater.from(this.getContext()).inflate(R.layout.healthinsu,null);
        ImageView btnCl = v.findViewById(R.id.imageView2);
        btnCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bsd != null)
                    bsd.dismiss();
            }
        });
        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(v);
        bsd.show();

        ///LINKS
        Button b1 = v.findViewById(R.id.btnOne);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.philhealth.gov.ph/");
            }
        });
    }
    public void showEmergFund(){
        // Same single-link sheet pattern as showHealthInsu, with its own layout.
        final View v = LayoutInflater.from(this.getContext()).inflate(R.layout.emergfund,null);
        ImageView btnCl = v.findViewById(R.id.imageView2);
        btnCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bsd != null)
                    bsd.dismiss();
            }
        });

        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(v);
        bsd.show();

        ///LINKS
        Button b1 = v.findViewById(R.id.btnOne);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.sunlife.com.ph/en/insurance/business-owners-insurance-packages/bip-emergency-fund-lifetime-protection/");
            }
        });

    }

    //Retirement
    public void showRetireSav(){
        // Same sheet pattern with three link buttons.
        final View v = LayoutInflater.from(this.getContext()).inflate(R.layout.retiresav,null);
        ImageView btnCl = v.findViewById(R.id.imageView2);
        btnCl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bsd != null)
                    bsd.dismiss();
            }
        });

        bsd = new BottomSheetDialog(getContext());
        bsd.setContentView(v);
        bsd.show();

        ///LINKS
        Button k1 = v.findViewById(R.id.btnOne);
        k1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.manulife.com.ph/products/retirement.html?cid=PH-EN_ML_IS_PS_GOOGLEADS_2024Q1RetirementCVP_RETIREMENT_GEN_RSA_692056408204_pdPAID_B2C_AQCTR_21056048069_%7Bkeyword%7D&utm_source=GOOGLEADS&utm_medium=PS&utm_campaign=21056048069_2024Q1RetirementCVP&utm_content=B2C_%7Bkeyword%7D&utm_term=ML_IS_PH-EN_RETIREMENT_GEN_RSA_692056408204_pdPAID_AQCTR&gad_source=1&gclid=CjwKCAjw26KxBhBDEiwAu6KXt4_3khZTgdqOR4k0Fe57DrGgfLGMf8X8min2eu1EIxkAfCELDCTeHhoCTpgQAvD_BwE");
            }
        });
        Button k2 = v.findViewById(R.id.btnTwo);
        k2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.sunlife.com.ph/en/insurance/retirement/");
            }
        });
        Button k3 = v.findViewById(R.id.btnThree);
        k3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://pera.seedbox.ph/home");
            }
        });

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_future, container, false);
        mAuth = FirebaseAuth.getInstance();
        // The one database that every screen uses.
        mdb = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app/");
        btnOwwa = rootView.findViewById(R.id.btnOwwa);
        btnDfa = rootView.findViewById(R.id.btnDfa);
        btnPoea = rootView.findViewById(R.id.btnPoea);
        btnDmw = rootView.findViewById(R.id.btnDmw);
        guidesContainer = rootView.findViewById(R.id.guidesContainer);
        btnLearnGSP = rootView.findViewById(R.id.btnLearnGSP);
        btnEducPlans = rootView.findViewById(R.id.btnEducPlans);
        btnHealthInsu = rootView.findViewById(R.id.btnHealthInsu);
        btnEmergFund = rootView.findViewById(R.id.btnEmergFund);
        btnRetire = rootView.findViewById(R.id.btnRetire);

        // Topic buttons open a bottom sheet first; the four agency buttons further down go
        // straight to popupBrowser with no sheet in between.
        btnLearnGSP.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGSP();
            }
        });
        btnEducPlans.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEducPlans();
            }
        });
        btnHealthInsu.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHealthInsu();
            }
        });
        btnEmergFund.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEmergFund();
            }
        });
        btnRetire.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRetireSav();
            }
        });


        // With no sheet shown yet, bsd can still be null when these buttons call popupBrowser.
        btnOwwa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://owwa.gov.ph/?page_id=1441");
            }
        });
        btnDfa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://dfa.gov.ph/");
            }
        });
        btnPoea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://dmw.gov.ph/archives/services/recruiters.html");
            }
        });
        btnDmw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://onlineservices.dmw.gov.ph/OnlineServices/POEAOnline.aspx");
            }
        });

        // Called last so the container exists. Rows appear only later, when the read completes,
        // after this method has already returned the view.
        initMyGuidesList();
        return rootView;
    }
    /**
     * Reads myfutureguides once and turns each child into one inflated row holding a title, a
     * description, an image and a View button, added in the order the snapshot lists its children.
     * The read is single-shot, so later database changes show only when this runs again.
     */
    public void initMyGuidesList(){
        // Removes rows left by an earlier call, so the new read does not add its rows beside the
        // old ones.
        guidesContainer.removeAllViews();

        mdb.getReference().child("myfutureguides").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Nothing to show once the fragment has left its activity.
                if (getContext() == null) return;
                // A missing or empty node yields no children, which leaves the container empty.
                for(DataSnapshot dataSnapshot : snapshot.getChildren()){
                    // getValue gives null for a missing child, and setText treats null as empty
                    // text, so such a row shows a blank field instead of failing.
                    String title = dataSnapshot.child("title").getValue(String.class);
                    // The description is stored under the key dsc.
                    String desc = dataSnapshot.child("dsc").getValue(String.class);
                    String link = dataSnapshot.child("link").getValue(String.class);
                    String img = dataSnapshot.child("img").getValue(String.class);
                    // Inflated with no parent; addView below gives the row the container's default
                    // layout params.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.myfutureguidelay,null);
                    TextView tvDesc = view.findViewById(R.id.tvDesc);
                    TextView tvTitle = view.findViewById(R.id.tvTitle);
                    ImageView imgInfo = view.findViewById(R.id.img);
                    Button btnView = view.findViewById(R.id.btnView);
                    // link is a per-iteration local, so each row's button opens its own entry's
                    // link.
                    btnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupBrowser(link);
                        }
                    });
                    tvTitle.setText(title);
                    tvDesc.setText(desc);
                    guidesContainer.addView(view);
                    // Glide is bound to the row view, so the load follows that view's lifecycle;
                    // it runs after addView, once the row is in the container.
                    Glide.with(view).load(img).into(imgInfo);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
    /**
     * Opens url in a full-screen popup. It closes the current sheet, builds a WebView, places it
     * under a top-right Exit button in a FrameLayout, and shows the frame as a focusable
     * PopupWindow. Each call builds a new WebView and a new popup.
     */
    public void popupBrowser(String url){
        // bsd is null when no sheet has been shown yet, as when an agency button is pressed first;
        // the catch lets the popup open anyway.
        try{
            bsd.dismiss();
        }catch (Exception ex){}

        WebView wv = new WebView(getContext());
        wv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // JavaScript and DOM storage are both off by default in a WebView, and many pages need
        // them to render.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links clicked in the page load inside this WebView instead of
        // being handed to another browser app.
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());
        wv.loadUrl(url);

        Button btnExit = new Button(getContext());

        btnExit.setText("Exit");
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field when pressed, so it closes the latest popup, which is the one
                // holding this button unless another has been opened since.
                popupWindow.dismiss();
            }
        });

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // END follows layout direction, so the button sits in the top-left corner in right-to-left
        // locales.
        buttonParams.gravity = Gravity.TOP | Gravity.END;
        btnExit.setLayoutParams(buttonParams);

        FrameLayout frameLayout = new FrameLayout(getContext());
        // The add order sets the drawing order: the button is added second so it draws over the
        // page.
        frameLayout.addView(wv);
        frameLayout.addView(btnExit);

        // Focusable, so that Back reaches the popup, which it closes, and not the screen below.
        popupWindow = new PopupWindow(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setElevation(20);
        // Centred with zero offsets; with MATCH_PARENT in both directions the popup covers the
        // whole window.
        popupWindow.showAtLocation(wv, Gravity.CENTER, 0, 0);

        // The popup's frame takes Back first and closes the popup. Should Back reach the page, it
        // steps through page history; on the first page the listener returns false so the key is
        // passed on. Only ACTION_UP is handled, which keeps one press from going back twice.
        wv.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (wv.canGoBack()) {
                    wv.goBack();
                    return true;
                }
            }
            return false;
        });
    }
}
