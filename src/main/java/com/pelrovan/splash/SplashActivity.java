/*
 * Shows the splash ad chosen by AdConfig.selectedIndex in a layout built in code. Each of its
 * values comes from parallel lists in the splash AdConfig at that same index, captured once in
 * onCreate. Showing the ad records a view in ViewClickStore and ReportStore. A click records in
 * both stores, marks the ad clicked, shows its toast, opens its intent and finishes.
 */
package com.pelrovan.splash;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrovan.ads.offline.AdIntentOpener;
import com.pelrovan.ads.offline.ReportStore;
import com.pelrovan.splash.offline.AdConfig;
import com.pelrovan.splash.offline.ViewClickStore;

/**
 * Shows the splash ad at AdConfig.selectedIndex: its cached image, title, message and the yes
 * and no buttons. Showing it records a view; yes (or the image, when clickable) records a click
 * and opens the ad's intent; no closes it.
 */
public class SplashActivity extends Activity {

    int index;
    String adId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Splash.Display checks this index against adIds before starting the activity; onCreate
        // itself does no range check.
        index = AdConfig.selectedIndex;
        adId = AdConfig.adIds.get(index);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        ImageView image = new ImageView(this);
        String imageUrl = AdConfig.images.get(index);
        // The cached file is named by the last segment of the image URL, under filesDir plus the
        // offline splash folder. If that file is missing, decodeFile returns null and the image
        // stays empty.
        image.setImageBitmap(BitmapFactory.decodeFile(getFilesDir()
                + com.pelrovan.ads.offline.AdConfig.offlineSplashDir + "/"
                + imageUrl.substring(imageUrl.lastIndexOf('/') + 1)));
        // The Boolean from the list is unboxed here, so a null entry would throw.
        if (AdConfig.imageClickable.get(index))
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    click();
                }
            });

        TextView title = new TextView(this);
        title.setText(AdConfig.titles.get(index));
        TextView message = new TextView(this);
        message.setText(AdConfig.messages.get(index));

        Button yes = new Button(this);
        yes.setText(AdConfig.yesButtons.get(index));
        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                click();
            }
        });
        Button no = new Button(this);
        no.setText(AdConfig.noButtons.get(index));
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // Color.parseColor throws on a malformed value, and the catch skips the remaining
            // calls. So a bad back color also leaves both buttons with their default colors.
            root.setBackgroundColor(Color.parseColor(AdConfig.backColors.get(index)));
            yes.setBackgroundColor(Color.parseColor(AdConfig.color1s.get(index)));
            no.setBackgroundColor(Color.parseColor(AdConfig.color2s.get(index)));
        } catch (Exception ex) {
        }

        root.addView(image);
        root.addView(title);
        root.addView(message);
        root.addView(yes);
        root.addView(no);
        setContentView(root);

        // Recorded on every onCreate, so a recreated activity, such as after rotation, records the
        // view again.
        new ViewClickStore(this).recordView(adId);
        new ReportStore(this).recordView(adId);
    }

    void click() {
        new ViewClickStore(this).recordClick(adId);
        new ReportStore(this).recordClick(adId);
        AdConfig.clicked.set(index, true);
        // The toast helper comes from the ads.offline AdConfig, while its text comes from the
        // splash list.
        com.pelrovan.ads.offline.AdConfig.showToast(getApplicationContext(), AdConfig.toasts.get(index));
        // The application context outlives this activity, which is finished just after;
        // AdIntentOpener adds the new-task flag it needs.
        AdIntentOpener.open(getApplicationContext(), AdConfig.intentTypes.get(index),
                AdConfig.intents.get(index), AdConfig.defaultTexts.get(index));
        finish();
    }
}
