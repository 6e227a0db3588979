/*
 * Lists the classes the DcxmlSerializer may build from deploy XML: both deploy entity kinds and
 * the schedule, job and task definition records with their locale rows. The example constructs its
 * serializer with this binder before deserializing each batch file.
 */
package kd.bos.schedule.dataentity.dao;

import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.DeployScriptEntity;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.JobMainEntityL;
import kd.bos.schedule.dataentity.ScheduleMainEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntityL;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntityL;

public class ScheduleModelBinder extends DcBinder {
    @Override
    public Class<?>[] getTypes() {
        return new Class<?>[]{DeployScheduleEntity.class, DeployScriptEntity.class, ScheduleMainEntity.class,
                ScheduleMainEntityL.class, JobMainEntity.class, JobMainEntityL.class, TaskDefineMainEntity.class,
                TaskDefineMainEntityL.class};
    }
}
