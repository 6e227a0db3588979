/*
 * Declares one callback that receives the id of an updated schedule.
 */
package kd.bos.schedule.api;

public interface ScheduleManager {
    void afterUpdateSchedule(String scheduleId);
}
