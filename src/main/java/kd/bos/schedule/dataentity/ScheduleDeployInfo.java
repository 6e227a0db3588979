/*
 * Plain holder for one deployment record: its numeric id, the deployed file's name and directory,
 * when it ran, the schedule id, the version and the export time.
 */
package kd.bos.schedule.dataentity;

import java.util.Date;

public class ScheduleDeployInfo {
    private long id;
    private String fileName;
    private Date execTime;
    private String schId;
    private String version;
    private String path;
    /**
     * A Date here, whereas DeployScheduleEntity keeps export time as epoch milliseconds, so values
     * must be converted between the two.
     */
    private Date exportTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getExecTime() {
        return execTime;
    }

    public void setExecTime(Date execTime) {
        this.execTime = execTime;
    }

    public String getSchId() {
        return schId;
    }

    public void setSchId(String schId) {
        this.schId = schId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getExportTime() {
        return exportTime;
    }

    public void setExportTime(Date exportTime) {
        this.exportTime = exportTime;
    }
}
