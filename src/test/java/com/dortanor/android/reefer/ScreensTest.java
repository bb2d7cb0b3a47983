package com.dortanor.android.reefer;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.dortanor.android.reefer.application.Location;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.help.HelpActivity;
import com.dortanor.android.reefer.help.TopicActivity;

import org.junit.Test;

import java.util.ArrayList;

/** Every screen's layout inflates with the extras its callers give it. */
public class ScreensTest extends AppTest {

    @Test
    public void everyScreenStarts() {
        loggedInAs(42);
        Reefer reefer = new Reefer(1001, "Trailer 1001");
        reefer.setSetPoint1(-18.0);
        reefer.setReeferType(0);
        reefer.setPosition("~5.66 km north of Sometown, County (IE)");
        Object[][] screens = {
                { SplashScreenActivity.class, new Intent() },
                { VehicleListActivity.class, new Intent() },
                { HMIActivity.class, new Intent().putExtra("reefer", reefer).putExtra("blueToothConnected", false) },
                { SetpointActivity.class, new Intent().putExtra("reefer", reefer).putExtra("setPointZone", 1)
                        .putExtra("blueToothConnected", false) },
                { TwoWayCommandsActivity.class, new Intent().putExtra("reefer", reefer).putExtra("blueToothConnected", false) },
                { AlarmListActivity.class, new Intent().putExtra("reefer", reefer).putExtra("alarms", new ArrayList<ReeferAlarm>()) },
                { CurrentAlarmListActivity.class, new Intent().putExtra("reefer", reefer) },
                { MapActivity.class, new Intent().putExtra("reefer", reefer) },
                { DealerListActivity.class, new Intent().putExtra("reefer", reefer) },
                { DealerMapActivity.class, new Intent().putExtra("location",
                        new Location("Dealer", "1 Street", "+353 1", -6.2, 53.3, "", "")) },
                { UserSettingsActivity.class, new Intent().putExtra("reefer", reefer) },
                { AccountSettingsActivity.class, new Intent() },
                { TemperatureSettingsActivity.class, new Intent() },
                { HelpActivity.class, new Intent() },
                { TopicActivity.class, new Intent().putExtra("text_id", R.string.topic_overview) },
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) screen[0], (Intent) screen[1]);
            idle();
            assertFalse(screen[0].toString(), activity.isDestroyed());
        }
    }
}
