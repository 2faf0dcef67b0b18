package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    @Test
    public void alarmInTheHourSkippedTodayIsComputed() {
        TimeZone saved = TimeZone.getDefault();
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int month = today.get(Calendar.MONTH);
        // a zone at UTC whose clocks go from 02:00 to 03:00 today
        TimeZone.setDefault(new SimpleTimeZone(0, "Spring", month, today.get(Calendar.DAY_OF_MONTH), 0, 2 * 3600000,
                (month + 6) % 12, 1, 0, 2 * 3600000));
        try {
            assertTrue(AlarmScheduler.computeNextTriggerMillis(2, 30) > System.currentTimeMillis());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
