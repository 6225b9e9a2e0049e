/*
 * Lists the labels held in DBManager's mTagsList and lets the user add, rename and delete them
 * through dialogs. loadTags rebuilds one row per label and tags each row and its edit and delete
 * buttons with the Label, so onClick can record it in mClickedTag before opening the rename or
 * delete dialog. Each change is written through DBManager, and then the rows are rebuilt from
 * mTagsList; addTag and updateTag reject names that match an existing label when case is ignored.
 */
package com.gs.stickit.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.gs.stickit.DBManager;
import com.gs.stickit.Label;
import com.gs.stickit.R;
import com.gs.stickit.Utils;

import java.util.ArrayList;

public class ManageLabelsActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Row views in the order loadTags added them; animateRemove searches this list by label id to
	 * find the row to fade.
	 */
	ArrayList<View> mAddedViews = new ArrayList<>();
	LinearLayout mHolder ;
	DBManager mDbManager ;
	/**
	 * Label whose edit or delete button was tapped last, set in onClick and read by the dialogs
	 * and by updateTag after the user confirms.
	 */
	Label mClickedTag ;
	/**
	 * Input field of whichever add or rename dialog was opened most recently; the dialog buttons
	 * read it when pressed.
	 */
	EditText mTagText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme();
		setContentView(R.layout.activity_manage_tags);
		init();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId() ;
		if( id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Reads the saved theme index, which defaults to 0, and applies the matching styles before
	 * setContentView runs in onCreate.
	 */
	private void setTheme()
	{
		int selected_theme = getSharedPreferences("sticky_prefs" , 0)
				.getInt("theme", 0);

		if( selected_theme == 3)
			setTheme(R.style.NewAppTheme4);
		if( selected_theme == 0)
			setTheme(R.style.NewAppTheme1);
		if( selected_theme == 1)
			setTheme(R.style.NewAppTheme2);
		if( selected_theme == 2)
			setTheme(R.style.NewAppTheme3);
		if( selected_theme == 4){
			setTheme(R.style.NewAppTheme5);
		}

		setTheme(Utils.getTheme(selected_theme));

		if( selected_theme == 2)
		{
			setTheme(R.style.PreferenceScreen);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Hides the sort and search controls of the layout, shows the ad holder, and makes the
	 * add_note button open the add dialog before the rows are loaded.
	 */
	private void init()
	{
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mHolder = (LinearLayout) findViewById(R.id.tags_list);
		mDbManager = DBManager.getIntance(this);
		ViewGroup adHolder = (LinearLayout) findViewById(R.id.label_ad_holder);
		setAdHolder(adHolder);
		adHolder.setVisibility(View.VISIBLE);
		findViewById(R.id.sort_button_holder_1).setVisibility(View.INVISIBLE);
		findViewById(R.id.sort_button_holder_2).setVisibility(View.INVISIBLE);
		findViewById(R.id.search_note).setVisibility(View.INVISIBLE);
		findViewById(R.id.add_note).setOnClickListener(this);

		loadTags();
	}
	/**
	 * Clears both the view list and the container before inflating, so repeated calls after each
	 * change do not duplicate rows; the delete and edit buttons carry the Label so onClick knows
	 * which one was tapped.
	 */
	private void loadTags()
	{
		LayoutInflater inflater = getLayoutInflater() ;
		ArrayList<Label> tags_list = mDbManager.mTagsList;
		mAddedViews.clear();
		mHolder.removeAllViews();
		for( Label tag_item : tags_list)
		{
			View tag_view = inflater.inflate(R.layout.tag_item_manage , null);
			((TextView)tag_view.findViewById(R.id.label_name)).setText(tag_item.name);
			View del = tag_view.findViewById(R.id.label_delete);
			del.setOnClickListener(this);
			del.setTag(tag_item);
			View edit = tag_view.findViewById(R.id.label_edit);
			edit.setTag(tag_item);
			edit.setOnClickListener(this);
			tag_view.setTag(tag_item);
			mAddedViews.add(tag_view);
			mHolder.addView(tag_view);
		}
	}
	/**
	 * Matches rows by id rather than by object, so a Label taken from a view tag still finds its
	 * row. Fades the row out over 1000 ms and only then reloads the list; if no row matches,
	 * nothing is animated and the list is not reloaded.
	 */
	private void animateRemove(Label label_del) {

		View temp = null ;
		for( View child : mAddedViews){
			Label label = (Label) child.getTag();
			if( label.id == label_del.id){
				temp = child ;
				break;
			}
		}
		if( temp != null){
			AlphaAnimation transition_animation = new AlphaAnimation( 1.0f ,0.0f );
			transition_animation.setDuration(1000);
			transition_animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					loadTags();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			temp.startAnimation(transition_animation);
		}

	}
	private void confirmDelete()
	{
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		// Add the buttons

		builder.setMessage(String.format(getString(R.string.delete_tag_confim) , mClickedTag.name)).setTitle(R.string.confirm_delete).setCancelable(true)
				.setPositiveButton(  getString(R.string.delete) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The label is deleted from the database before the fade starts; the
						// fade's end listener rebuilds the rows.
						mDbManager.deleteTag(mClickedTag);
						animateRemove(mClickedTag);
					}
				})
				.setNegativeButton(  getString(R.string.cancel) , null);
		// Clears the title set above, so the dialog shows only the message and the buttons.
		builder.setTitle(null);

		// Create the AlertDialog
		AlertDialog dialog = builder.create() ;
		dialog.show() ;
	}
	/**
	 * Prefills the field with the current name; on OK, a name that is empty after trimming gets a
	 * toast, and any other name goes to updateTag with the clicked label's id.
	 */
	private void renameDialog()
	{
		mTagText = new EditText(this);
		mTagText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout input_holder = new LinearLayout(this);
		input_holder.addView(mTagText);
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT);

		// Margins of 30 pixels on the left and right keep the field off the dialog edges; these
		// params replace the ones set when the field was created.
		lps.setMargins(30, 0, 30, 0);
		mTagText.setLayoutParams(lps);
		mTagText.setText(mClickedTag.name);

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.rename_label).setCancelable(true).setView(input_holder)
				.setPositiveButton( getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String name = mTagText.getText().toString().trim();
						if( TextUtils.isEmpty(name) )
						{
							Toast.makeText(ManageLabelsActivity.this,getString(R.string.empty_label), Toast.LENGTH_SHORT).show();
						}
						else{
							updateTag(new Label(mClickedTag.id, name));

						}
					}
				}).setNegativeButton(getString(R.string.cancel) , null);

		AlertDialog dialog = builder.create() ;
		// Asks for the soft keyboard to be visible when the dialog window appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mTagText.requestFocus();
		dialog.show() ;

	}
	private void addDialog()
	{
		mTagText = new EditText(this);
		mTagText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT));
		LinearLayout input_holder = new LinearLayout(this);
		input_holder.addView(mTagText);
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT);

		lps.setMargins(30, 0, 30, 0);
		mTagText.setLayoutParams(lps);

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(R.string.add_tag).setCancelable(true).setView(input_holder)
				.setPositiveButton( getString(R.string.save), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						addTag(mTagText.getText().toString().trim());
					}
				}).setNegativeButton(getString(R.string.cancel) , null);

		AlertDialog dialog = builder.create() ;
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mTagText.requestFocus();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				mTagText.setOnEditorActionListener(null);
			}
		});
		dialog.show() ;

	}
	/**
	 * Dispatches by view id; the delete and edit cases read the Label that loadTags stored as the
	 * view's tag.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.label_delete:
				mClickedTag = (Label)view.getTag();
				confirmDelete();
				break;
			case R.id.add_note:
				addDialog();
				break;
			case R.id.label_edit:
				mClickedTag = (Label)view.getTag();
				renameDialog();
				break;
		}
	}
	/**
	 * Empty names, already trimmed by the caller, get a toast; otherwise the name is compared with
	 * every existing label ignoring case, so "Work" is rejected when "work" exists. A new Label
	 * with id 0 is stored before the rows are rebuilt.
	 */
	private void addTag(String tag_name)
	{
		if( TextUtils.isEmpty(tag_name)){
			Toast.makeText(this, getString(R.string.empty_label),Toast.LENGTH_SHORT).show();

		}
		else {

			boolean duplicate = false ;
			for( Label label: mDbManager.mTagsList ){
				if( label.name.equalsIgnoreCase(tag_name)){
					duplicate = true ;
				}
			}
			if( ! duplicate){
				Label tag = new Label(0, tag_name);
				mDbManager.addTag(tag);
				loadTags();
			}
			else{
				Toast.makeText(this, getString(R.string.label_duplicate),Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same case-insensitive duplicate check as addTag, but it skips the label being renamed, so
	 * changing only the case of that label's own name, such as "work" to "Work", is allowed.
	 */
	private void updateTag(Label label){
		boolean duplicate = false ;
		for( Label label_orig: mDbManager.mTagsList ){
			if( label_orig.name.equalsIgnoreCase(label.name) && label_orig.id != mClickedTag.id){
				duplicate = true ;
			}
		}
		if( ! duplicate){
			mDbManager.updateTag(label);
			loadTags();
		}
		else{
			Toast.makeText(this, getString(R.string.label_duplicate),Toast.LENGTH_SHORT).show();
		}
	}
}
