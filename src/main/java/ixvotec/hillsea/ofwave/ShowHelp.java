/*
 * Shows the app manual in a WebView: the raw HTML resource is read as UTF-8 and loaded as a page,
 * and the back arrow closes the screen.
 */
package ixvotec.hillsea.ofwave;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows the app's manual (res/raw/ofwavemanual), opened from the dashboard menu's Help item.
 */
public class ShowHelp extends AppCompatActivity {

    WebView webView;
    ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_show_help);
        webView = findViewById(R.id.webView);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = getResources().openRawResource(R.raw.ofwavemanual)) {
            // The whole file is decoded into one string; the null base URL means the page is
            // loaded with no base URL for links.
            webView.loadDataWithBaseURL(null, new String(in.readAllBytes(), StandardCharsets.UTF_8), "text/html", "UTF-8", null);
        } catch (IOException e) {
            // On a read error the trace is logged and the WebView stays empty.
            e.printStackTrace();
        }
    }
}
