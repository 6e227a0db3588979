/*
 * Localized name row belonging to a task definition record.
 */
package kd.bos.schedule.dataentity;

public class TaskDefineMainEntityL extends AbstractMainEntityL {
}
