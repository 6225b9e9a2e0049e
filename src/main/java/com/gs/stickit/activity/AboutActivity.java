/*
 * Shows the app's About screen. It applies the theme index saved in preferences, fills in the
 * installed version, underlines the feedback, rating and developer-site labels, and routes their
 * clicks to outgoing intents. onCreate must set the theme before the layout is inflated; init then
 * wires the views. onClick dispatches by view id to helpers that build email, store, SMS or in-app
 * intents. Every launch goes through the static safedkStartActivity, and most helpers catch
 * ActivityNotFoundException and show a toast.
 */
package com.gs.stickit.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gs.stickit.R;
import com.gs.stickit.Utils;
import com.safedk.android.utils.Logger;

import java.util.List;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the layout inflates
        // with the chosen style.
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        init();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            //respond to menu item selection
            case android.R.id.home:
                // The toolbar's up arrow closes this screen and returns to the previous activity.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    private void setTheme() {
        // Reads the saved theme index and falls back to 0 when none is stored; index i maps to
        // NewAppTheme(i+1) for 0 through 4 below.
        int index = getSharedPreferences("sticky_prefs", MODE_PRIVATE).getInt("theme", 0);

        if (index == 3) {
            setTheme(R.style.NewAppTheme4);
        }
        if (index == 0) {
            setTheme(R.style.NewAppTheme1);
        }
        if (index == 1) {
            setTheme(R.style.NewAppTheme2);
        }
        if (index == 2) {
            setTheme(R.style.NewAppTheme3);
        }
        if (index == 4) {
            setTheme(R.style.NewAppTheme5);
        }
        // This call runs after the fixed mapping, so it is the last style set for every index,
        // including indexes outside 0–4.
        setTheme(Utils.getTheme(index));
    }

    void init() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just above;
        // the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView tv = (TextView) findViewById(R.id.version);
            // Shows the version label followed by the name, e.g. "<version> 2.1". If the lookup
            // throws, the view keeps its layout text.
            tv.setText(getString(R.string.version) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        TextView tv = (TextView) findViewById(R.id.feedback);
        // Wraps the existing label in <u> tags and renders them through Html.fromHtml, so the
        // plain text appears underlined like a link.
        String s = "<u>" + tv.getText().toString() + "</u>";
        tv.setText(Html.fromHtml(s));
        tv.setOnClickListener(this);
        tv = (TextView) findViewById(R.id.rate_us);
        s = "<u> " + tv.getText().toString() + " </u>";
        tv.setText(Html.fromHtml(s));
        tv.setOnClickListener(this);
        tv = (TextView) findViewById(R.id.company);
        s = "<u>" + tv.getText().toString() + "</u>";
        tv.setText(Html.fromHtml(s));
        tv.setOnClickListener(this);

        // Hide the SMS invite when no app can handle an sms: intent
        Intent msg = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        // Extras play no part in intent resolution, so this value does not change which apps match
        // below.
        msg.putExtra("sms_body", "sfgjshfg");

        PackageManager pm = getPackageManager();
        List<ResolveInfo> smsApps = pm.queryIntentActivities(msg, 0);
        // An empty list means no activity resolves sms:, so the invite is hidden instead of
        // failing when tapped.
        if (smsApps.size() == 0) {
            findViewById(R.id.invite_sms).setVisibility(View.GONE);
        }


    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to the matching launcher; any other id does nothing.
        switch (v.getId()) {
            case R.id.feedback:
                sendEmail();
                break;
            case R.id.rate_us:
                launchMarket();
                break;
            case R.id.invite_sms:
                sendSMS();
                break;
            case R.id.invite_email:
                inviteUsingEmail();
                break;
            case R.id.invite_fb:
                launchFBInvite();
                break;
            case R.id.company:
                Intent intent = new Intent(
                        Intent.ACTION_VIEW, Uri
                        .parse(getString(R.string.developer_site)));
                try {
                    // Opens the developer_site string as a URL; if nothing can handle it, the
                    // failure is only logged.
                    safedkStartActivity(this, intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
        }
    }

    private void launchMarket() {
        // Appends the package name to market_link, e.g. package com.example.app gives market_link
        // + "com.example.app", so the store opens this app's page.
        Uri uri = Uri.parse(getString(R.string.market_link) + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            safedkStartActivity(this, intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }


    private void launchFBInvite() {
        // An explicit intent to an activity inside this app.
        safedkStartActivity(this,
                new Intent(this, FBInviteActivity.class));
    }


    private void inviteUsingEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email content.
        emailIntent.setType("message/rfc822");
        String message = getString(R.string.invite_message) + getString(R.string.web_link);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            safedkStartActivity(this,
                    Intent.createChooser(emailIntent, getString(R.string.invite_using_email)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendEmail() {

        Uri uri = Uri.parse("mailto:" + getString(R.string.sticky_app_email));
        // ACTION_SENDTO with a mailto: Uri targets email apps and prefills sticky_app_email as the
        // recipient.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);

        String version = null;
        // Stays empty if the lookup fails, so the subject falls back to "<app_name> :
        // <store_name>".
        String versionStr = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            TextView tv = (TextView) findViewById(R.id.version);
            versionStr = " " + getString(R.string.version) + " " + version;
            // Also refreshes the on-screen version label with the same text.
            tv.setText(versionStr);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // For versionName 2.1 the subject becomes "<app_name> <version> 2.1 : <store_name>".
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name) + versionStr + " : " + getString(R.string.store_name));

        // The body lists the device model and brand plus the Android release and SDK level; the
        // trailing blank lines leave room for the user's message.
        String EXTRA_TEXT = "Model: " + Build.MODEL + "/" + Build.BRAND + " \nAndroid Version: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n\n";
        emailIntent.putExtra(Intent.EXTRA_TEXT, EXTRA_TEXT);

        try {
            safedkStartActivity(this,
                    Intent.createChooser(emailIntent, getText(R.string.email)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
        }
    }

    void sendSMS() {
        // The invite_sms text, a space, then web_link.
        String message = getString(R.string.invite_sms) + " " + getString(R.string.web_link);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", message);
        try {
            safedkStartActivity(this, sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Could not launch SMS composer", Toast.LENGTH_SHORT).show();
        }
    }

    // Logs the call and starts the activity, skipping null intents
    public static void safedkStartActivity(AboutActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/gs/stickit/activity/AboutActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // An ActivityNotFoundException thrown here propagates to the caller, which is why the
        // helpers wrap their calls in try/catch.
        activity.startActivity(intent);
    }
}
