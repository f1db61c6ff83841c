// Stand-in for the platform API, written from the project's calls.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void disableSchedule(String scheduleId);
}
