/*
 * Shows one help text chosen by the string resource id in the ARG_TEXT_ID extra, rendered from
 * HTML with tappable links, under a custom action bar whose title comes from the known topic ids.
 */
package com.dortanor.android.reefer.help;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dortanor.android.reefer.R;

public class TopicActivity extends Activity {
	int mTextResourceId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.topic);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// As on the help menu, this call replaces all earlier display flags, leaving only the
		// custom view.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);
		
		Intent intent = getIntent();
		mTextResourceId = intent.getIntExtra(HelpActivity.ARG_TEXT_ID, 0);
		
		// A missing extra reads as 0, so opening this screen without an id shows the no-help text.
		if (mTextResourceId <= 0) {
			mTextResourceId = R.string.no_help_available;
		}
		
		TextView topicTextView = (TextView) findViewById(R.id.topic_text);
		topicTextView.setMovementMethod(LinkMovementMethod.getInstance());
		topicTextView.setText(Html.fromHtml(getString(mTextResourceId)));

		String actionBarTitle = "";
		switch (mTextResourceId) {
		case R.string.topic_overview:
			actionBarTitle = "Overview";
			break;
			
		case R.string.topic_bluetooth:
			actionBarTitle = "Bluetooth Help";
			break;
			
		case R.string.topic_settings:
			actionBarTitle = "Settings Help";
			break;
			
		case R.string.topic_two_way_commands:
			actionBarTitle = "Two Way Commands Help";
			break;
			
		case R.string.topic_hmi:
			actionBarTitle = "HMI Help";
			break;
			
		// Ids outside the five topics, including the no-help fallback, leave the title blank.
		default:
			actionBarTitle = "";
			break;
		}
		
		TextView customTitle = (TextView)findViewById(R.id.actionBarTitle);
		customTitle.setText(actionBarTitle);

	}
}
