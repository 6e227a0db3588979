/*
 * Builds deploy bundles from the database by following a chain of keys: a schedule id loads the
 * schedule row, its job column loads the job row, and the job's task class name loads the task
 * definition row. One generic read helper performs each lookup together with its locale rows, and
 * a per-table lambda copies the extra columns. A missing schedule is skipped, while a missing job
 * or task definition only leaves that list empty.
 */
package kd.bos.schedule.dataentity.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.dataentity.AbstractMainEntity;
import kd.bos.schedule.dataentity.AbstractMainEntityL;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.JobMainEntityL;
import kd.bos.schedule.dataentity.ScheduleMainEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntityL;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntityL;

public class ScheduleEntityReader {

    /**
     * Returns one bundle per schedule id that is found, in input order; params is consulted only
     * for its "override" entry.
     */
    public static List<DeployScheduleEntity> getDeployDatasByScheduleId(List<String> scheduleIds,
                                                                        Map<String, Object> params) {
        List<DeployScheduleEntity> datas = new ArrayList<>(scheduleIds.size());
        for (String scheduleId : scheduleIds) {
            ScheduleMainEntity sch = read("t_sch_schedule", scheduleId, ScheduleMainEntity::new,
                    ScheduleMainEntityL::new, (rs, it) -> {
                        it.setNumber(rs.getString("fnumber"));
                        // Status "1" means enabled; any other value, including null, reads as
                        // disabled.
                        it.setEnable("1".equals(rs.getString("fstatus")));
                        it.setCron(rs.getString("fplan"));
                        it.setStartTime(rs.getTimestamp("fstarttime"));
                        it.setEndTime(rs.getTimestamp("fendtime"));
                        it.setRepeatMode(rs.getString("frepeatmode"));
                        it.setJob(rs.getString("fjob"));
                    });
            // An unknown schedule id yields no bundle, so the result can be shorter than the id
            // list.
            if (sch == null) {
                continue;
            }
            DeployScheduleEntity data = new DeployScheduleEntity();
            data.setScheduleMainEntity(sch);
            JobMainEntity job = read("t_sch_job", sch.getJob(), JobMainEntity::new, JobMainEntityL::new,
                    (rs, it) -> {
                        it.setEnable("1".equals(rs.getString("fstatus")));
                        it.setTaskClassName(rs.getString("ftaskclassname"));
                    });
            if (job != null) {
                data.getJobMainEntityList().add(job);
                // The task class name is used as the task definition's fid, not as a separate
                // column.
                TaskDefineMainEntity taskDefine = read("t_sch_taskdefine", job.getTaskClassName(),
                        TaskDefineMainEntity::new, TaskDefineMainEntityL::new,
                        (rs, it) -> it.setAppId(rs.getString("fappid")));
                if (taskDefine != null) {
                    data.getJobTaskMainEntityList().add(taskDefine);
                }
            }
            // Only an actual Boolean true enables override; the string "true" leaves it false.
            data.setOverride(Boolean.TRUE.equals(params.get("override")));
            data.setVersion("2.0");
            data.setExportTime(System.currentTimeMillis());
            datas.add(data);
        }
        return datas;
    }

    // Reads the row of table with that id, and its locale rows; null when there is no such row.
    private static <E extends AbstractMainEntity<L>, L extends AbstractMainEntityL> E read(String table, String id,
            Supplier<E> entityFactory, Supplier<L> localeFactory, RowReader<E> rowReader) {
        // The entity is built only if a row exists; its id comes from the argument, not the result
        // set, and rowReader copies the table-specific columns.
        E entity = DB.query(DBRoute.basedata, "select * from " + table + " where fid = ?", new Object[]{id}, rs -> {
            if (!rs.next()) {
                return null;
            }
            E it = entityFactory.get();
            it.setId(id);
            rowReader.read(rs, it);
            return it;
        });
        // Locale rows come from the table name plus "_l", for example t_sch_job_l for t_sch_job,
        // and are read only for an entity that was found, each row being stamped with the parent
        // id.
        if (entity != null) {
            DB.query(DBRoute.basedata, "select fpkid,flocaleid,fname from " + table + "_l where fid = ?",
                    new Object[]{id}, rs -> {
                        while (rs.next()) {
                            L locale = localeFactory.get();
                            locale.setPkId(rs.getString("fpkid"));
                            locale.setId(id);
                            locale.setLocaleId(rs.getString("flocaleid"));
                            locale.setName(rs.getString("fname"));
                            entity.getLocaleCollection().add(locale);
                        }
                        return null;
                    });
        }
        return entity;
    }

    /**
     * Like a BiConsumer but allowed to throw SQLException, so the lambdas can call ResultSet
     * getters directly.
     */
    private interface RowReader<E> {
        void read(ResultSet rs, E entity) throws SQLException;
    }
}
