/*
 * Task definition record, keyed by a task class name, carrying its app id.
 */
package kd.bos.schedule.dataentity;

public class TaskDefineMainEntity extends AbstractMainEntity<TaskDefineMainEntityL> {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
