package io.github.quavelio.floodsafe.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import static io.github.quavelio.floodsafe.app.FloodSafeAdvancedActivity.button;
import static io.github.quavelio.floodsafe.app.FloodSafeAdvancedActivity.dp;
import static io.github.quavelio.floodsafe.app.FloodSafeAdvancedActivity.label;

/** NASA's satellite rain and landslide model views of Nepal, opened from the Advanced screen. */
public final class FloodSafeNasaSatelliteActivity extends Activity {
    /** Worldview with GPM IMERG precipitation rate, the view set to Nepal's extent (west, south, east, north). */
    static final String RAIN = "https://worldview.earthdata.nasa.gov/?v=80.0,26.3,88.3,30.5&l=Reference_Labels_15m,Reference_Features_15m,IMERG_Precipitation_Rate,VIIRS_NOAA20_CorrectedReflectance_TrueColor";
    static final String LANDSLIDE = "https://landslides.nasa.gov/viewer";
    private boolean english;
    private String tr(String ne, String en) { return english ? en : ne; }
    @Override public void onCreate(Bundle b) {
        super.onCreate(b); english = getSharedPreferences("floodsafe-native-full", MODE_PRIVATE).getBoolean("lang_en", false);
        getWindow().setStatusBarColor(Color.rgb(224,243,252));
        LinearLayout page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(this,12),dp(this,12),dp(this,12),0); page.setBackgroundColor(Color.rgb(232,246,253));
        Button back=button(this,"← "+tr("उन्नत जानकारी","Advanced")); back.setOnClickListener(v->finish()); page.addView(back,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(this,45)));
        page.addView(label(this,tr("NASA · नेपालको वर्षा/पहिरो नक्सा","NASA · Nepal rain/landslide map"),22,true));
        page.addView(label(this,tr("Satellite र मोडेलका तह सरकारी बाढी चेतावनी होइनन्।","Satellite and model layers are not an official flood warning."),11,false));
        WebView web=new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.setWebViewClient(new WebViewClient());
        LinearLayout row=new LinearLayout(this); Button rain=button(this,"🌧 "+tr("IMERG वर्षा","IMERG rainfall")), slide=button(this,"⛰ "+tr("पहिरो nowcast","Landslide nowcast"));
        rain.setOnClickListener(v->web.loadUrl(RAIN)); slide.setOnClickListener(v->web.loadUrl(LANDSLIDE));
        row.addView(rain,new LinearLayout.LayoutParams(0,dp(this,45),1)); row.addView(slide,new LinearLayout.LayoutParams(0,dp(this,45),1)); page.addView(row);
        page.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        SafeInsets.apply(page); setContentView(page); web.loadUrl(RAIN);
    }
}
