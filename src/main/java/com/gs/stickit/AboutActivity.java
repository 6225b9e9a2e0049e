/*
 * Shows the about screen, with the app version and underlined text views that act as links, and
 * turns taps into outside intents: a feedback email, the market listing, the developer site, an
 * email or SMS invite, or the Facebook invite screen. onCreate applies the theme saved in the
 * "sticky_prefs" preferences, inflates the layout and then runs setupViews, which fills the
 * version and registers this activity as click listener for the feedback, rate and company views.
 * onClick dispatches on the view id to one private helper per action.
 */
package com.gs.stickit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity implements View.OnClickListener {

	/**
	 * Has to run before setContentView, as onCreate does, because setTheme only affects views
	 * inflated after it; with no saved value, R.style.Theme_Bright is passed through
	 * ThemeHelper.themeFor.
	 */
	private void applyTheme() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs",
				MODE_PRIVATE);
		int theme = prefs.getInt("theme", R.style.Theme_Bright);
		setTheme(ThemeHelper.themeFor(theme));
	}

	private void openMarket() {
		// The market link resource is a prefix, and appending the package name points it at this
		// app's own listing.
		Uri uri = Uri.parse(getString(R.string.market_link) + getPackageName());
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void inviteFacebook() {
		startActivity(new Intent(AboutActivity.this, FBInviteActivity.class));
	}

	private void inviteEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The "message/rfc822" type narrows the chooser to apps that send email.
		emailIntent.setType("message/rfc822");
		// The message and link are joined with no separator, so any spacing must come from the
		// string resources.
		String msg = getString(R.string.invite_message) + getString(R.string.web_link);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.invite_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
		try {
			startActivity(Intent.createChooser(emailIntent,
					getString(R.string.invite_using_email)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, "Could not launch email composer",
					Toast.LENGTH_SHORT).show();
		}

	}

	private void sendFeedbackEmail() {
		Uri uri = Uri.parse("mailto:" + getString(R.string.sticky_app_email));
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(uri);
		// Stays empty if package info can't be read, and the subject then becomes app name + " : "
		// + store name.
		String version = "";
		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
			TextView versionTv = (TextView) findViewById(R.id.version);
			// With versionName "2.1" and a version label "Version", this gives " Version 2.1"; the
			// leading space separates it from the app name in the subject.
			version = " " + getString(R.string.version) + " " + version;
			versionTv.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)
				+ version + " : " + getString(R.string.store_name));
		// The body starts with device model/brand and Android release/SDK level, e.g. "Android
		// Version: 4.4/19", followed by a blank line for the user's text.
		String msg = "Model: " + android.os.Build.MODEL + "/"
				+ android.os.Build.BRAND + " \n"
				+ "Android Version: " + Build.VERSION.RELEASE + "/"
				+ Build.VERSION.SDK_INT + "\n\n";
		emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
		try {
			startActivity(Intent.createChooser(emailIntent,
					getText(R.string.email)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, "Could not launch email composer",
					Toast.LENGTH_SHORT).show();
		}
	}

	void setupViews() {
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String version = pinfo.versionName;
			TextView versionTv = (TextView) findViewById(R.id.version);
			versionTv.setText(getString(R.string.version) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView feedback = (TextView) findViewById(R.id.feedback);
		// Reading the label back with toString drops any styling from the layout, and the <u> tag
		// makes it look like a link.
		feedback.setText(Html
				.fromHtml("<u>" + feedback.getText().toString() + "</u>"));
		feedback.setOnClickListener(this);

		TextView rateUs = (TextView) findViewById(R.id.rate_us);
		rateUs.setText(Html.fromHtml("<u> " + rateUs.getText().toString()
				+ " </u>"));
		rateUs.setOnClickListener(this);

		TextView company = (TextView) findViewById(R.id.company);
		company.setText(Html
				.fromHtml("<u>" + company.getText().toString() + "</u>"));
		company.setOnClickListener(this);
	}

	void inviteSms() {
		String msg = getString(R.string.invite_sms);
		msg += " " + getString(R.string.web_link);
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", msg);
		startActivity(smsIntent);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here are ignored.
		switch (v.getId()) {
		case R.id.feedback:
			sendFeedbackEmail();
			break;
		case R.id.rate_us:
			openMarket();
			break;
		case R.id.invite_fb:
			inviteFacebook();
			break;
		case R.id.invite_email:
			inviteEmail();
			break;
		case R.id.invite_sms:
			inviteSms();
			break;
		case R.id.company:
			// If no browser can open the developer site, the failure is only logged, with no
			// toast.
			Intent companyIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.developer_site)));
			try {
				startActivity(companyIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setupViews looks up views from R.layout.about, so it must come after setContentView.
		applyTheme();
		setContentView(R.layout.about);
		setupViews();
		super.onCreate(savedInstanceState);
	}
}
