/*
 * Deployable bundle of one schedule, the job it runs and that job's task definition, plus export
 * metadata. When ScheduleEntityReader fills it, each list holds zero or one item and override,
 * version and export time are set on every bundle.
 */
package kd.bos.schedule.dataentity;

import java.util.ArrayList;
import java.util.List;

public class DeployScheduleEntity extends AbstractDeployEntity {
    private ScheduleMainEntity scheduleMainEntity;
    private List<JobMainEntity> jobMainEntityList = new ArrayList<>();
    private List<TaskDefineMainEntity> jobTaskMainEntityList = new ArrayList<>();
    /**
     * True only when the export parameters held Boolean.TRUE under "override".
     */
    private boolean override;
    private String version;
    /**
     * Epoch milliseconds taken when the bundle was built.
     */
    private long exportTime;

    public ScheduleMainEntity getScheduleMainEntity() {
        return scheduleMainEntity;
    }

    public void setScheduleMainEntity(ScheduleMainEntity scheduleMainEntity) {
        this.scheduleMainEntity = scheduleMainEntity;
    }

    public List<JobMainEntity> getJobMainEntityList() {
        return jobMainEntityList;
    }

    public List<TaskDefineMainEntity> getJobTaskMainEntityList() {
        return jobTaskMainEntityList;
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getExportTime() {
        return exportTime;
    }

    public void setExportTime(long exportTime) {
        this.exportTime = exportTime;
    }
}
