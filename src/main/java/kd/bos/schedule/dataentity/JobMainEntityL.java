/*
 * Localized name row belonging to a job record.
 */
package kd.bos.schedule.dataentity;

public class JobMainEntityL extends AbstractMainEntityL {
}
