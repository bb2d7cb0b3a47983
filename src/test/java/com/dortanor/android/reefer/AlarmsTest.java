/*
 * Drives two screens: the alarm history list, opened from the HMI's command menu, and the current
 * alarms screen. Their rows are checked against the server's data and against a reefer built by
 * hand.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.refresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** The alarm history screen (message 6) and the current alarms screen. */
public class AlarmsTest extends AppTest {

    /**
     * Builds a fresh row from the adapter, with no view to reuse, and reads one of its text views.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmListShowsItsAlarmsAndPullFetchesTheHistory() throws Exception {
        loggedInAs(42);
        HMIActivity hmi = hmiOverData(1001, "Trailer 1001");
        hmi.findViewById(R.id.command_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.alarms));
        // The menu click only records the start intent, so the activity is then built from that
        // captured intent.
        AlarmListActivity activity = start(AlarmListActivity.class, awaitStarted(hmi, AlarmListActivity.class));
        PullToRefreshListView refresh = activity.findViewById(R.id.list_view_alarms);
        ListView list = refresh.getRefreshableView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Pretrip Reminder", text(list, 0, R.id.reefer_alarm_description));
        assertEquals("# 3", text(list, 0, R.id.reefer_alarm_number_of_alarms));

        // Removing the first history entry on the server and then pulling the list must refetch
        // the history, which leaves two rows.
        server.vehicle(1001).getJSONArray("alarmHistory").remove(0);
        pull(refresh);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("High Discharge Pressure", text(list, 0, R.id.reefer_alarm_description));
        assertEquals("10", text(list, 0, R.id.reefer_alarm_type));
    }

    @Test
    public void currentAlarmsScreenShowsAlarmsLocationAndDate() throws Exception {
        Reefer reefer = new Reefer(1001, "Trailer 1001");
        reefer.setPosition("~8.00 km south of Sometown, County (IE)");
        reefer.setDownloadDate("31/05/2024 10:00");
        ArrayList<ReeferAlarm> alarms = new ArrayList<ReeferAlarm>();
        // Green is added before red, yet row 0 is expected to hold the red alarm, so the screen
        // does not keep this order.
        for (String[] a : new String[][] { { "green", "Display Message" }, { "red", "High Discharge Pressure" } }) {
            alarms.add(new ReeferAlarm(new org.json.JSONObject().put("severity", a[0]).put("alarmType", 7)
                    .put("numberOfAlarms", 1).put("description", a[1]).put("lastLoggedDate", "").put("zoneID", 2)));
        }
        reefer.setCurrentAlarms(alarms);
        // With speedType 2 the position text is expected in miles: the reefer's 8.00 km appears as
        // 5.00 miles.
        prefs().edit().putInt("speedType", 2).commit();
        CurrentAlarmListActivity activity = start(CurrentAlarmListActivity.class, new Intent().putExtra("reefer", reefer));
        ListView list = activity.findViewById(R.id.list_current_alarms);
        assertEquals("High Discharge Pressure", text(list, 0, R.id.reefer_alarm_description));
        assertEquals("Display Message", text(list, 1, R.id.reefer_alarm_description));
        // The zone comes from the zoneID 2 given to both alarms.
        assertEquals("2", text(list, 0, R.id.zone));
        assertEquals("~5.00 miles south of Sometown, County (IE)",
                ((TextView) activity.findViewById(R.id.lastReportedLocationValue)).getText().toString());
        assertEquals("31/05/2024 10:00", ((TextView) activity.findViewById(R.id.lastReportedDate)).getText().toString());
    }
}
