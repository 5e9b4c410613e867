/*
 * Opens the usage-guide web page in a full-screen WebView, titled 使用指南, with an up arrow in the
 * action bar that closes the screen.
 */
package com.raldetec.jindaomr;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class webviewActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setTitle("使用指南");
        // The support action bar can be absent with some themes, hence the null check before
        // enabling the up arrow.
        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView)findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // LOAD_NO_CACHE makes each opening fetch the page from the network rather than from the
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        String filepath=getIntent().getStringExtra("DZ")+"mb/index.html";
        filepath="http://www.guide-site.example/an/index.html";
        webView.loadUrl(filepath);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The up arrow finishes this activity and returns to the previous screen; other items
            // go to the default handling.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
