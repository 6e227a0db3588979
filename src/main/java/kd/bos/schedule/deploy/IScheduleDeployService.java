/*
 * Service contract for deploying schedules from XML text or entity lists, listing an app's
 * schedules, and exporting schedules by id to a directory, with results returned as maps.
 */
package kd.bos.schedule.deploy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.dataentity.AbstractDeployEntity;

public interface IScheduleDeployService {
    Map<String, Object> deployXml(Map<String, Object> params, String content);

    Map<String, Object> deploy(List<AbstractDeployEntity> datas);

    DynamicObjectCollection querySchedules(String appNum);

    Map<String, Object> expScheduleDeployDatas(List<String> scheduleIds, String exportPath, boolean isOverride);
}
