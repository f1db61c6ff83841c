// Stand-in for the platform API, written from the project's calls.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;

/** The schedule service of the stand-in: it records the schedules it is asked to disable. */
public class LocalScheduleManager implements ScheduleManager {

    private static final List<String> DISABLED = new ArrayList<>();

    public void disableSchedule(String scheduleId) {
        DISABLED.add(scheduleId);
    }

    public static List<String> getDisabledSchedules() {
        return DISABLED;
    }
}
