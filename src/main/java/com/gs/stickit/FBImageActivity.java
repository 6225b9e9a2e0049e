/*
 * Shows an image whose file path arrives in the "image" intent extra and uploads it as a photo
 * through the active Facebook session. Lifecycle calls and activity results go to a
 * UiLifecycleHelper built with statusCallback, and session changes come back through
 * onSessionStateChanged. A post is recorded as a PostAction in pendingAction;
 * requestPublishPermissions runs it at once if publish_actions is granted and otherwise asks for
 * that permission, and the action runs when the token is updated. The pending action is saved in
 * onSaveInstanceState and restored in onCreate, so it survives the activity being recreated during
 * the permission round trip.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.List;

public class FBImageActivity extends Activity {

	/**
	 * Dialog id that onCreateDialog answers with the login prompt.
	 */
	private static final int DIALOG_LOGIN = 10;
	private static final List<String> publishPermissions = Arrays
			.asList("publish_actions");
	/**
	 * Bundle key under which the pending action's enum name is saved and restored.
	 */
	private final String pendingActionKey = "com.gs.sticktit:PendingAction";
	/**
	 * NONE means nothing is queued, and performPendingAction then does nothing.
	 */
	private PostAction pendingAction = PostAction.NONE;
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback = new SessionCallback(this);
	ImageView stickyImage;
	View postButton;
	private LoginButton loginButton;
	GraphUser user;
	ProgressDialog progressDialog;

	/**
	 * Reads the "theme" int from sticky_prefs (default 0). It must run before setContentView so
	 * the layout is inflated with that theme.
	 */
	private void applyTheme() {
		SharedPreferences prefs = getSharedPreferences("sticky_prefs", 0);
		int theme = prefs.getInt("theme", 0);
		setTheme(ThemeHelper.getThemeResId(theme));
	}


	private void initViews() {
		loginButton = (LoginButton) findViewById(R.id.login_button);
		loginButton.setUserInfoChangedCallback(new UserInfoCallback(this));
		stickyImage = (ImageView) this.findViewById(R.id.sticky_image);
		postButton = this.findViewById(R.id.post);
		postButton.setOnClickListener(new PostClickListener(this));

		String imagePath = getIntent().getStringExtra("image");
		// Without a path there is nothing to post, so the activity finishes. finish() does not
		// return early, so the progress dialog below is still built.
		if (imagePath != null) {
			stickyImage.setImageURI(Uri.parse("file://" + imagePath));
		} else {
			Toast.makeText(this, "image path is null", Toast.LENGTH_SHORT)
					.show();
			finish();

		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.fb_upload_progress));
	}

	final void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		// A cancel or authorization failure only matters while an action is queued: the user is
		// told and the queued post is dropped rather than retried later.
		if (pendingAction != PostAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(FBImageActivity.this)
					.setTitle(R.string.cancelled)
					.setMessage(R.string.permission_not_granted)
					.setPositiveButton(R.string.ok, null).show();
			pendingAction = PostAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			performPendingAction();
		}
		updateButtonState();
	}

	/**
	 * Package-private so classes in this package can report upload results here. postId is not
	 * read; only whether error is null decides the toast.
	 */
	final void onRequestComplete(GraphObject postId,
			FacebookRequestError error) {
		if (progressDialog.isShowing())
			progressDialog.dismiss();

		if (error == null) {
			Toast.makeText(this, getString(R.string.fb_post_success),
					Toast.LENGTH_SHORT).show();

		} else {
			Toast.makeText(this, getString(R.string.fb_post_fail),
					Toast.LENGTH_SHORT).show();
		}

	}

	final void requestPublishPermissions(PostAction action) {
		Session session = Session.getActiveSession();
		// With no active session nothing is recorded and no request is made.
		if (session != null) {
			pendingAction = action;
			if (hasPublishPermission()) {
				performPendingAction();
			} else {
				// Asks for publish_actions; the result comes back through onActivityResult, the
				// helper and then onSessionStateChanged.
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, publishPermissions);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}
		}
	}

	final void updateButtonState() {
		Session session = Session.getActiveSession();
		// Posting is allowed only while a session exists and is open.
		boolean enabled = session != null && session.isOpened();
		postButton.setEnabled(enabled);
	}

	final void performPendingAction() {
		// The field is cleared before running, so a later token update cannot repeat the same
		// post. postPhoto may queue it again.
		PostAction action = pendingAction;
		pendingAction = PostAction.NONE;
		switch (action) {
		case POST_PHOTO:
			postPhoto();
			break;
		default:
			break;
		}

	}

	private void postPhoto() {
		if (hasPublishPermission()) {
			// The bitmap is decoded again from the extra's path rather than taken from the
			// ImageView.
			Bitmap image = BitmapFactory.decodeFile(getIntent().getStringExtra(
					"image"));
			Request request = Request.newUploadPhotoRequest(
					Session.getActiveSession(), image, new UploadCallback(this));
			// The upload runs asynchronously, and the progress dialog stays up until
			// onRequestComplete dismisses it.
			request.executeAsync();
			progressDialog.show();
		} else {
			// Without the permission the post stays queued for the next token update.
			pendingAction = PostAction.POST_PHOTO;
		}
	}

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null
				&& session.getPermissions().contains("publish_actions");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the helper finish login and permission flows started from this activity.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		applyTheme();
		setContentView(R.layout.fb_image);
		initViews();

		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(bundle);
		// Restores the enum from the name stored by onSaveInstanceState under the same key.
		if (bundle != null) {
			pendingAction = PostAction.valueOf(bundle
					.getString(pendingActionKey));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		AlertDialog.Builder builder;
		switch (id) {
		// Login prompt whose OK button is handled by LoginDialogListener.
		case DIALOG_LOGIN:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.fb_login).setIcon(R.drawable.fb_icon)
					.setMessage(R.string.fb_login_msg)
					.setPositiveButton(R.string.ok, new LoginDialogListener(this));
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);

		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// The session may have opened or closed while paused, so the post button is re-evaluated.
		updateButtonState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		outState.putString(pendingActionKey, pendingAction.name());
	}


	
}
