/*
 * Shows the help menu: a custom action bar titled Help, an HTML introduction with tappable links,
 * and buttons that each open TopicActivity for one help text. onClickHelp maps the clicked
 * button's id to a string resource and passes it to startInfoActivity, which sends it under
 * ARG_TEXT_ID. Buttons with no topic only get a long toast.
 */
package com.dortanor.android.reefer.help;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanor.android.reefer.R;

public class HelpActivity extends Activity {

	public static final String ARG_TEXT_ID = "text_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// setDisplayOptions with a single flag replaces all display options, so after this call
		// only the custom view is shown and the earlier title setting no longer applies.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		
		TextView customTitle = (TextView)findViewById(R.id.actionBarTitle);
		customTitle.setText("Help");

		// HELP SPLASH PAGE INTRODUCTION
		TextView helpPageIntroTextView = (TextView) findViewById(R.id.help_page_intro);
		// The view is checked because findViewById returns null when the layout lacks it; in that
		// case the intro is simply not shown.
		if (helpPageIntroTextView != null) {
			// put text into TextView, and enable linkification of hyperlinks
			helpPageIntroTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
			helpPageIntroTextView.setText(Html
					.fromHtml(getString(R.string.help_page_intro_html)));
		}
	}

	/**
	 * Opens the help topic that belongs to the clicked help button.
	 */
	public void onClickHelp(View view) {
		int helpTextResourceId;
		switch (view.getId()) {
		case R.id.help_button_overview:
			helpTextResourceId = R.string.topic_overview;
			break;
			
		case R.id.help_button_bluetooth:
			helpTextResourceId = R.string.topic_bluetooth;
			break;
			
		case R.id.help_button_settings:
			helpTextResourceId = R.string.topic_settings;
			break;
			
		case R.id.help_button_two_way_commands:
			helpTextResourceId = R.string.topic_two_way_commands;
			break;
			
		case R.id.help_button_hmi:
			helpTextResourceId = R.string.topic_hmi;
			break;
			
		// Buttons without a topic get -1, a value no resource id equals, so the check below sends
		// them to the toast.
		default:
			helpTextResourceId = -1;
			break;
		}
		
		if (helpTextResourceId >= 0) {
			startInfoActivity(helpTextResourceId);
		} else {
			toast("Detailed Help for that topic is not available.", true);
		}
	}

	public void startInfoActivity(int resourceId) {
		if (resourceId >= 0) {
			Intent intent = new Intent(this, TopicActivity.class);
			intent.putExtra(ARG_TEXT_ID, resourceId);
			startActivity(intent);
		} else {
			toast("No information is available for topic: " + resourceId, true);
		}
	}
	
	public void toast(String text, boolean longDuration) {
		CharSequence toastText = text;
		int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT; // may be either of these values: Toast.LENGTH_SHORT, Toast.LENGTH_LONG
		Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
		toast.show();
	}
}
