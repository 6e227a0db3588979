/*
 * Job record: an enabled flag, stored as status "1" or "0", and a task class name that is also the
 * id of its task definition row.
 */
package kd.bos.schedule.dataentity;

public class JobMainEntity extends AbstractMainEntity<JobMainEntityL> {
    private boolean enable;
    private String taskClassName;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }
}
