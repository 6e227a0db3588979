/*
 * Localized name row belonging to a schedule record.
 */
package kd.bos.schedule.dataentity;

public class ScheduleMainEntityL extends AbstractMainEntityL {
}
