/*
 * Sends Facebook app invites through a requests WebDialog whose message is invite_message followed
 * by web_link. pendingAction starts as SEND_INVITE. initViews clicks the login button when a
 * session exists but is not open, and once the session reports OPENED or OPENED_TOKEN_UPDATED,
 * performPendingAction sends the invite and clears the action. A cancelled login or failed
 * authorization while the invite is queued shows a dialog and finishes the activity. Lifecycle
 * calls are forwarded to a UiLifecycleHelper built with statusCallback.
 */
package com.gs.stickit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

public class FBInviteActivity extends Activity {

	private static final List<String> publishPermissions = Arrays
			.asList("publish_actions");
	private final String pendingActionKey = "com.cc.thrill:PendingAction";
	private InviteAction pendingAction = InviteAction.SEND_INVITE;
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback = new InviteSessionCallback(
			this);
	private LoginButton authButton;

	final void onSessionStateChanged(Session session, SessionState state,
			Exception exception) {
		// Only a queued invite turns a cancel or authorization failure into the "not granted"
		// dialog and closing the screen.
		if (pendingAction != InviteAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(this).setTitle(R.string.cancelled)
					.setMessage(R.string.permission_not_granted)
					.setPositiveButton(R.string.ok, null).show();
			pendingAction = InviteAction.NONE;
			this.finish();
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {

			performPendingAction();
		} else if (state == SessionState.OPENED) {
			performPendingAction();
		}

	}

	final void performPendingAction() {
		InviteAction action = pendingAction;
		pendingAction = InviteAction.NONE;
		switch (action) {
		case SEND_INVITE:
			sendInvite();
			break;
		default:
			break;
		}

	}

	private void sendInvite() {
		Bundle params = new Bundle();
		params.putString("message", getString(R.string.invite_message)
				+ getString(R.string.web_link));
		Session session = Session.getActiveSession();
		if (session != null && !session.isOpened()) {
			// not logged in yet: send the invite once the session opens
			pendingAction = InviteAction.SEND_INVITE;
		} else {
			// Reached when the session is open or when there is no active session; the dialog is
			// built from Session.getActiveSession() as it is.
			WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(
					this, Session.getActiveSession(), params)
					.setOnCompleteListener(new InviteCompleteListener(this))
					.build();
			requestsDialog.show();
		}

	}

	void initViews() {
		authButton = (LoginButton) findViewById(R.id.authButton);
		authButton.setUserInfoChangedCallback(new InviteUserInfoCallback(this));
		Session session = Session.getActiveSession();
		// Starts login automatically so the user does not have to tap the button.
		if (session != null && !session.isOpened()) {
			authButton.performClick();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.fb_invite);
		uiHelper = new UiLifecycleHelper(FBInviteActivity.this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		// Set again on every creation, so each new instance tries to send one invite.
		pendingAction = InviteAction.SEND_INVITE;
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected void onDestroy() {
		uiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		uiHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		uiHelper.onResume();
		super.onResume();
	}
}
