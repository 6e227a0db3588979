/*
 * Writes entities to the schedule tables by delete-then-insert keyed on fid, so saving an existing
 * id overwrites that row. Main entities go through save, which also rewrites their locale rows in
 * the "_l" companion table; scripts have no locale rows and call replace directly. Booleans are
 * stored as "1" or "0", which the reader maps back to enabled.
 */
package kd.bos.schedule.dataentity.dao;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.dataentity.AbstractMainEntity;
import kd.bos.schedule.dataentity.AbstractMainEntityL;
import kd.bos.schedule.dataentity.DeployScriptEntity;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;

public class ScheduleEntityWriter {

    public static void saveTaskDefine(List<TaskDefineMainEntity> taskDefines) {
        for (TaskDefineMainEntity taskDefine : taskDefines) {
            save("t_sch_taskdefine", "fid,fappid", taskDefine, taskDefine.getId(), taskDefine.getAppId());
        }
    }

    public static void saveJob(List<JobMainEntity> jobs) {
        for (JobMainEntity job : jobs) {
            // Values follow the column list in order, so fid must come first because replace
            // deletes by the first value.
            save("t_sch_job", "fid,fstatus,ftaskclassname", job, job.getId(), status(job.isEnable()),
                    job.getTaskClassName());
        }
    }

    public static void saveSchedule(List<ScheduleMainEntity> schedules) {
        for (ScheduleMainEntity sch : schedules) {
            save("t_sch_schedule", "fid,fnumber,fstatus,fplan,fstarttime,fendtime,frepeatmode,fjob", sch,
                    sch.getId(), sch.getNumber(), status(sch.isEnable()), sch.getCron(), sch.getStartTime(),
                    sch.getEndTime(), sch.getRepeatMode(), sch.getJob());
        }
    }

    public static void saveScript(List<DeployScriptEntity> scripts) {
        for (DeployScriptEntity script : scripts) {
            replace("t_sch_script", "fid,ftext", script.getId(), script.getText());
        }
    }

    private static String status(boolean enable) {
        return enable ? "1" : "0";
    }

    // Replaces the entity's row (its id first) and its locale rows.
    private static void save(String table, String columns, AbstractMainEntity<?> entity, Object... row) {
        replace(table, columns, row);
        // All old locale rows for the id are deleted before the current ones are inserted, so a
        // locale removed from the entity also disappears from the table.
        DB.execute(DBRoute.basedata, "delete from " + table + "_l where fid = ?", new Object[]{entity.getId()});
        for (AbstractMainEntityL locale : entity.getLocaleCollection()) {
            DB.execute(DBRoute.basedata, "insert into " + table + "_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)",
                    new Object[]{locale.getPkId(), locale.getId(), locale.getLocaleId(), locale.getName()});
        }
    }

    private static void replace(String table, String columns, Object... row) {
        // row[0] must be the fid; one placeholder is emitted per value, e.g. three values give
        // "?,?,?".
        DB.execute(DBRoute.basedata, "delete from " + table + " where fid = ?", new Object[]{row[0]});
        DB.execute(DBRoute.basedata, "insert into " + table + " (" + columns + ") values ("
                + "?,".repeat(row.length - 1) + "?)", row);
    }
}
