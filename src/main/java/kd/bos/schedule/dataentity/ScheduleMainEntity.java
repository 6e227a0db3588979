/*
 * Schedule record: number, enabled flag, cron plan, start and end time, repeat mode and the id of
 * the job it runs. The reader fills these from the schedule table's columns and the writer stores
 * the same fields back, with enabled becoming status "1" or "0".
 */
package kd.bos.schedule.dataentity;

import java.util.Date;

public class ScheduleMainEntity extends AbstractMainEntity<ScheduleMainEntityL> {
    private String number;
    private boolean enable;
    private String cron;
    private Date startTime;
    private Date endTime;
    private String repeatMode;
    /**
     * Id of the job row; the reader follows it to load the JobMainEntity.
     */
    private String job;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(String repeatMode) {
        this.repeatMode = repeatMode;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }
}
