/*
 * Lists one reefer's alarms in a pull-to-refresh list and loads them in the background when none
 * were handed in. onCreate reads the reefer and an optional alarm list from the Intent and builds
 * mHandler, which receives the task's result on the main thread. onResume either shows the list it
 * already has or calls fetchVehicles, which ends in GetAlarmsTask being run with mHandler and the
 * vehicle's id and name. serverAlarmList is the state all these paths share: onCreate, the handler
 * and the setter write it, and displayAlarms reads it to choose between the alarm adapter and a
 * blank placeholder. A pull gesture starts a new task.
 */
package com.dortanor.android.reefer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.data.ReeferAlarmArrayAdapter;
import com.dortanor.android.reefer.refresh.PullToRefreshBase;
import com.dortanor.android.reefer.refresh.PullToRefreshListView;
import com.dortanor.android.reefer.task.GetAlarmsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AlarmListActivity extends Activity{
	
	private String TAG = "ReeferAlarmListActivity";
	private Handler mHandler;
	
	/**
	 * The handler builds this adapter on a successful, non-empty result; displayAlarms then builds
	 * its own into alarmsList and sets that one on the list view.
	 */
	private ReeferAlarmArrayAdapter adapter;
	private ReeferAlarm reeferAlarm;
	private Reefer reefer;
	private Context mContext;
	private ArrayAdapter<ReeferAlarm> alarmsList;
	private ImageView backToHMI;
	/**
	 * The alarms that displayAlarms shows. It stays null until it comes from the Intent,
	 * getLastNonConfigurationInstance or a successful task result.
	 */
	private ArrayList<ReeferAlarm> serverAlarmList;
	
	private PullToRefreshListView mPullRefreshListView;
	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener;
	private ListView actualListView;
	
	@Override
	public void onCreate(Bundle icicle){
		Log.v(TAG, "onCreate");
		super.onCreate(icicle);
		
		setContentView(R.layout.listofreeferalarms);
		
		//Check to see if reefer data was passed as Extra information within this Intent
		if(getIntent().getExtras() != null){
			//Get the Reefer Object
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			// This is an unchecked cast, since the extra must be an ArrayList of ReeferAlarm. If
			// the extra is absent the list stays null and onResume starts a fetch.
			serverAlarmList = (ArrayList<ReeferAlarm>)getIntent().getSerializableExtra("alarms");
		}
		
		// The application context is used for the adapter in displayAlarms and to start
		// HMIActivity from backToHMI.
		mContext = getApplicationContext();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//initiate action bar and set default view parms 
		final ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
        TextView mTitleTxt = (TextView)findViewById(R.id.actionBarTitle);
		mTitleTxt.setText("Alarms");
		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Helvetica35Thin.ttf");

		// Accessing layout ids
		mPullRefreshListView =  (PullToRefreshListView) findViewById(R.id.list_view_alarms);

		// Handling on refresh event trigger
		mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			
				// Stamps the refresh label with the current date and time in abbreviated form,
				// formatted for the device, before starting the refresh.
				mPullRefreshListView.setLastUpdatedLabel(
					DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_ABBREV_ALL));

				triggerRefresh();
				
			}
		};
	
		// Set refresh event listener on PullToRefreshListView
		mPullRefreshListView.setOnRefreshListener(mOnRefreshListener);
		
		// Add an end-of-list listener
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		
		//Retrieve the actual list view from PullToRefreshListView
		actualListView = mPullRefreshListView.getRefreshableView();
		
		// The Handler is created in onCreate on the main thread, so handleMessage runs there and
		// may touch views; startBackgroundTask gives it to the task.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A what of 1 is treated as success, with the ArrayList in obj. Any other value
				// keeps the previous serverAlarmList, which displayAlarms below shows again.
				if (msg.what == 1) {
					serverAlarmList = (ArrayList<ReeferAlarm>) msg.obj;
					
					// An empty result (size 0) shows a dialog instead of rows, and the
					// displayAlarms call below then sets the one-blank-row placeholder.
					if (serverAlarmList.size() != 0) {
						adapter = 
								new ReeferAlarmArrayAdapter(getApplicationContext(), 
										(serverAlarmList));
			
						actualListView.setAdapter(adapter);
						actualListView.setFastScrollEnabled(true);
					} else {
						Log.v(TAG, "No Alarms found for Vehicle");
						
						new AlertDialog.Builder(AlarmListActivity.this)
							.setTitle("No Alarms found for Vehicle")
							.setPositiveButton(android.R.string.ok, null)
							.setMessage("No Alarms found for Vehicle")
							.show();
					}
					
				} else {
					Log.v(TAG, "Failed to get alarms");
				}
				
				// now that updated alarm list - display
				displayAlarms();
			}  
		}; 		
	} // End of onCreate
	
	
	protected void displayAlarms() {
		
		// A non-empty list gets the alarm adapter. A null or empty list gets a placeholder holding
		// a single empty string, so the list shows one blank row and earlier rows disappear.
		if ((serverAlarmList != null) && (serverAlarmList.size() > 0)){
			alarmsList = new ReeferAlarmArrayAdapter(mContext,serverAlarmList);
			actualListView.setAdapter(alarmsList);
		} else {
			String[] words = {""};
			// The entries are copied into a LinkedList because ArrayAdapter's add and remove would
			// throw on the fixed-size list from Arrays.asList.
			List<String> wordList = new LinkedList<String>();
			wordList.addAll(Arrays.asList(words));
			ArrayAdapter<String> arrayAdapter = 
					new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wordList);
			actualListView.setAdapter(arrayAdapter);
		}
	}
	
	
	/**
	 * Starts a fresh task and hides the refresh indicator after 2000 ms, whether or not the task
	 * has finished. The rows change only when mHandler receives the result.
	 */
	private void triggerRefresh() {
		startBackgroundTask();
		
		mPullRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Hide the refresh indicator
				mPullRefreshListView.onRefreshComplete();
			}
		}, 2000);
		
	}
	
	@Override
	protected void onResume() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
		
		// On a resume with no list, a fetch is started; otherwise the list is only redrawn, so
		// coming back to this screen shows the last list without a new request.
		if (serverAlarmList == null) {
			fetchVehicles();
		} else {
			displayAlarms();
		}
	}
	
	/**
	 * Checks the object kept across a configuration change first, and starts a background task
	 * only when that is also null or empty.
	 */
	private void fetchVehicles() {
			if (serverAlarmList == null) {
				serverAlarmList = (ArrayList<ReeferAlarm>) getLastNonConfigurationInstance();
			}
			if ((serverAlarmList != null) && (serverAlarmList.size() != 0)) {
				displayAlarms();
			} else {
				startBackgroundTask();	
			}
	}
	
	/**
	 * An activity started from the application context, not from an Activity, needs
	 * FLAG_ACTIVITY_NEW_TASK; only the reefer is forwarded.
	 */
	private void backToHMI(){
		Intent i = new Intent(mContext,HMIActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("reefer", reefer);
		mContext.startActivity(i);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Precondition: reefer must have come in the Intent extras, because its vehicle id and name
	 * are read here as the task's arguments after the handler.
	 */
	private void startBackgroundTask() {
		GetAlarmsTask getAlarmsTask;

		getAlarmsTask = new GetAlarmsTask(this);
		getAlarmsTask.execute(mHandler,
							reefer.getVehicleId(),
							reefer.getVehicleName());
	}
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // Styles the icon-menu item views by posting font, size and colour changes to run after
        // inflation. Other names, or failed creation, return null and fall back to normal
        // inflation.
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")){
                   try { 
                       LayoutInflater f = LayoutInflater.from(context);
                       final View view = f.createView(name, null, attrs);
                       new Handler().post(new Runnable() {
                           public void run() {
                        	   ((TextView) view).setTextSize(15);
                        	   Typeface myTypeface = Typeface.createFromAsset(AlarmListActivity.this.getAssets(), "fonts/Helvetica35Thin.ttf");
                        	   ((TextView) view).setTypeface(myTypeface);
                        	   ((TextView) view).setTextColor(getResources().getColor(R.color.dark_blue_guage));
                           }
                       });
                       return view;
                   }
                   catch ( InflateException e ) {} 
                   catch ( ClassNotFoundException e ) {}
                }
                return null;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the reefer is forwarded, since this screen never reads the Bluetooth extras; the
		// method returns false in every case.
		switch (item.getItemId()) 
		{
			case R.id.hmi:
                Intent intent = new Intent(AlarmListActivity.this, HMIActivity.class);
                intent.putExtra("reefer", reefer);
                startActivity(intent);
				break;

			case R.id.tkLocations:
                Intent dealerIntent = new Intent(AlarmListActivity.this, DealerListActivity.class);
                dealerIntent.putExtra("reefer", reefer);
                startActivity(dealerIntent);
				break;

			case R.id.settings:
                Intent settingsIntent = new Intent(AlarmListActivity.this, UserSettingsActivity.class);
                settingsIntent.putExtra("reefer", reefer);
                startActivity(settingsIntent);
	            break;
		}
		return false;
	}
	
	/**
	 * Replaces the list without redrawing it; the change appears at the next displayAlarms call,
	 * for example from onResume.
	 */
	public void setServerAlarmList(ArrayList<ReeferAlarm> list) {
		serverAlarmList = list;
	}
}
