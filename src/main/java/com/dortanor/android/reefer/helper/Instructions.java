/*
 * Shows a one-button dialog with the app's version name followed by fixed instructions covering
 * login, the vehicle list, the HMI and setpoint screens, help, settings and the dealer map, ending
 * with contact details. The text sits in a scrolling TextView so long content still fits on small
 * screens.
 */
package com.dortanor.android.reefer.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortanor.android.reefer.R;

public class Instructions {

	/**
	 * The context must be able to host a dialog, such as an Activity; any exception while building
	 * or showing it is only logged, and no dialog appears.
	 */
	public static void showInstructions(Context mcontext) {

		try {
			// The ScrollView wraps a single TextView, the one direct child a ScrollView allows.
			ScrollView sv = new ScrollView(mcontext);
			TextView tv = new TextView(mcontext);
			tv.setBackgroundColor(mcontext.getResources().getColor(R.color.white));
			tv.setTextColor(mcontext.getResources().getColor(R.color.label_colour));
			// A bare float size is taken as scaled pixels, so the text follows the user's font
			// size setting.
			tv.setTextSize(16f);
			String versionName = "";
			// If the package lookup fails, the version line shows an empty name instead of
			// stopping the dialog.
			try {
				PackageManager manager = mcontext.getPackageManager();
				PackageInfo info = manager.getPackageInfo(mcontext.getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {

			}

			// The whole text is built once with a StringBuffer, and each pair of newlines
			// separates one paragraph from the next.
			tv.setText(new StringBuffer().append("Android TK Reefer Version: ").append(versionName).append("\n")
					.append("\n").append("Thank you for downloading the TK Reefer from Example Fleet Ltd!").append("\n")
					.append("\n")
					.append("This is a description of the TK Reefer with quick instructions so you can get the best use from this App.")
					.append("\n").append("\n")
					.append("The first time the application is launched, you will be prompted to enter a username and password.  Thereafter, you will automatically log on as that user unless you have logged out, in which case, you must re-enter your username and password.")
					.append("\n").append("\n")
					.append("After you have logged in, you will be brought to the List Of Vehicles page, which will display all the vehicles that are under the user's control.")
					.append("\n").append("\n")
					.append("From this List Of Vehicle screen, you can see the vehicle geographically displayed on a map by clicking on the globe to the left of the vehicle.  To see HMI details for that vehicle, simply click on the vehicle details to the right of the globe.")
					.append("\n").append("\n")
					.append("The HMI screen displays the vehicle HMI details (e.g., setpoint, return air).").append("\n")
					.append("\n")
					.append("On the HMI screen, you can update the setpoint by clicking on the return air/setpoint for that zone/reefer.  This will open the Setpoint Update screen.")
					.append("\n").append("\n")
					.append("These instructions can be accessed any time by clicking the menu button and selecting Help.")
					.append("\n").append("\n")
					.append("Also from the Menu button, you can access the Application Settings and the TK Dealer Locations screen, which shows a map of all TK Dealers.  These dealers can be called directly from this page.")
					.append("\n").append("\n")
					.append("On the settings screen, you can adjust the refresh rate, temperature settings and logout.")
					.append("\n").append("\n").append("Contact Details").append("\n").append("Example Fleet Ltd.").append("\n")
					.append("Unit 1, Example Business Park,").append("\n").append("Example Town, Ireland").append("\n")
					.append("Email: support@fleet.example").append("\n").append("\n").append("Tel (IRL): +353 1 000 0000")
					.append("\n").append("Fax (IRL): +353 1 000 0001").append("\n").append("Tel (UK): +44 20 0000 0000")
					.append("\n").append("Tel (US): +1 555 000 0000").append("\n").toString());

			// Add the TextView to the ScrollView
			sv.addView(tv);

			// Create the Alert
			AlertDialog.Builder adialog = new AlertDialog.Builder(mcontext);
			adialog.setTitle("Instructions:");
			adialog.setView(sv);
			// A null listener means the OK button only closes the dialog.
			adialog.setNegativeButton("OK", null);
			adialog.show();

		} catch (Exception err) {
			// Only the message is logged here, not the stack trace.
			Log.e(Instructions.class.getName(), "Exception in showInstructions "+err.getMessage());
		}

	}
}
