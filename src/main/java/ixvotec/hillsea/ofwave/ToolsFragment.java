/*
 * Offers four buttons that each open a full-screen popup web browser at a fixed money-transfer
 * tracking or login page, plus an inline WebView that renders a currency-converter widget from
 * inline HTML. newInstance stores two strings as fragment arguments, and onCreate reads them back
 * into mParam1 and mParam2. onCreateView wires the buttons and loads the widget. popupBrowser
 * builds a new popup on each click and keeps it in the popupWindow field for its Exit button.
 */
package ixvotec.hillsea.ofwave;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass that contains tools.
 * Use the {@link ToolsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ToolsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    LinearLayout btnWestern, btnMoneygram, btnWorld, btnXoom;
    WebView wv;
    View v;

    public ToolsFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments go into a Bundle so the system can restore them when the fragment is
     * recreated; onCreate reads them back.
     */
    public static ToolsFragment newInstance(String param1, String param2) {
        ToolsFragment fragment = new ToolsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created through the empty constructor, which
        // leaves both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_tools, container, false);
        btnWestern = v.findViewById(R.id.btnWestern);
        btnMoneygram = v.findViewById(R.id.btnMoneygram);
        btnWorld = v.findViewById(R.id.btnWorld);
        btnXoom = v.findViewById(R.id.btnXoom);
        wv = v.findViewById(R.id.wv);
        btnWestern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.westernunion.com/web/global-service/track-transfer");
            }
        });
        btnMoneygram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.moneygram.com/mgo/us/en/helpcenter/selfservice/track/");
            }
        });
        btnWorld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.worldremit.com/en/login");
            }
        });
        btnXoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupBrowser("https://www.xoom.com/track-transaction");
            }
        });
        // JavaScript and DOM storage let the widget's script run; a plain WebViewClient keeps link
        // navigation inside this view instead of handing it to another app, and WebChromeClient
        // handles script dialogs and progress.
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient());
        // The HTML is passed inline with no base URL; its script tag fetches the converter from a
        // remote host over HTTPS.
        wv.loadData("<div id=\"oanda_ecc\">\n" +
                "<!-- Note: If you alter or remove the following code, the embedded currency widget will not work-->\n" +
                "<script src=\"https://www.oanda.com/embedded/converter/get/b2FuZGFlY2N1c2VyLy9kZWZhdWx0/?lang=en\"></script></div>\n", "text/html", "UTF-8");
        return v;
    }

    /**
     * Holds only the most recently shown popup; Exit dismisses whatever this field holds at the
     * moment of the click.
     */
    PopupWindow popupWindow;

    public void popupBrowser(String url) {
        // Builds a fresh WebView on each click, with the same settings as the inline one;
        // getContext must be non-null, so the fragment has to be attached.
        WebView browser = new WebView(getContext());
        browser.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings webSettings = browser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        browser.setWebViewClient(new WebViewClient());
        browser.setWebChromeClient(new WebChromeClient());
        browser.loadUrl(url);
        Button btnExit = new Button(getContext());
        btnExit.setText("Exit");
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.END; // Set gravity to top and end
        btnExit.setLayoutParams(layoutParams);

        // Create a FrameLayout to hold both WebView and Button
        FrameLayout layout = new FrameLayout(getContext());
        layout.addView(browser);
        // The button is added after the WebView, so it draws on top of the page.
        layout.addView(btnExit);

        // Focusable, so that Back reaches the popup, which it closes, and not the screen below.
        popupWindow = new PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setElevation(20);
        popupWindow.showAtLocation(browser, Gravity.CENTER, 0, 0);
        // The popup's frame takes Back first and closes the popup. Should Back reach the page, it
        // steps through the page history while there is any; otherwise returning false lets the
        // key event go on as usual.
        browser.setOnKeyListener((v, keyCode, event) -> {
            // Acts only on key release, so one Back press steps back one page rather than two.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (browser.canGoBack()) {
                    browser.goBack();
                    return true;
                }
            }
            return false;
        });
    }
}
