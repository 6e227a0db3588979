/*
 * Imports and exports schedule deployment packages, moving schedules, jobs and task definitions
 * between scheduler tables and serialized DCXML files. Imports come either as one DCXML string
 * (deployXml → deployData → deployNew) or as a list of deploy entities (deploy(List)). Both paths
 * end in batchDeploy, which merges the entities, keeps existing status and timing fields for
 * non-override entries, drops duplicate locale rows and saves everything in a new transaction. In
 * "upgrade" mode, when T_SCH_DEPLOYINFO exists, deploy records keyed by file name, version and
 * export time decide whether a package is skipped, and each successful deploy inserts or updates
 * its record. After a successful deploy through deploy(List) or a non-upgrade deployXml, each
 * deployed schedule id is passed to ScheduleManager.afterUpdateSchedule.
 */
package kd.bos.schedule.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.DeployScheduleEntity;
import kd.bos.schedule.dataentity.DeployScriptEntity;
import kd.bos.schedule.dataentity.JobMainEntity;
import kd.bos.schedule.dataentity.JobMainEntityL;
import kd.bos.schedule.dataentity.ScheduleDeployInfo;
import kd.bos.schedule.dataentity.ScheduleMainEntity;
import kd.bos.schedule.dataentity.ScheduleMainEntityL;
import kd.bos.schedule.dataentity.TaskDefineMainEntity;
import kd.bos.schedule.dataentity.TaskDefineMainEntityL;
import kd.bos.schedule.dataentity.dao.ScheduleEntityReader;
import kd.bos.schedule.dataentity.dao.ScheduleEntityWriter;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

/**
 * Every public operation returns a result map whose SUCCESS entry holds a Boolean; failure details
 * go under MSG, except on export, which uses the key "message".
 */
public class ScheduleDeployServiceImpl implements IScheduleDeployService {
    private static final Log log = LogFactory.getLog(ScheduleDeployServiceImpl.class);
    /**
     * The Boolean under this key is unboxed by deployAndSaveDeployInfo and afterUpdateSchedules,
     * so every map passed to them must contain it.
     */
    public static final String SUCCESS = "success";
    public static final String MSG = "msg";
    /**
     * Result keys under which batchDeploy returns the lists of duplicate locale rows it removed,
     * one key per entity kind.
     */
    private static final String TASK_DEFINE_MAIN_ENTITYL_REPEAT_INDEX_MSG =
            "taskDefineMainEntityLRepeatIndexMsg";
    private static final String JOB_MAIN_ENTITYL_REPEAT_INDEX_MSG = "jobMainEntityLRepeatIndexMsg";
    private static final String SCHEDULE_MAIN_ENTITYL_REPEAT_INDEX_MSG =
            "scheduleMainEntityLRepeatIndexMsg";
    /**
     * Resource project name passed to ResManager and MultiLangEnumBridge when loading localized
     * messages.
     */
    private static final String MSERVICE_SCHEDULE = "mservice-schedule";

    /**
     * Deserializes content with the schedule model binder; when the result is not a
     * DeployScheduleEntity (for example a script package or null), nothing is deployed and a plain
     * success result is returned.
     */
    private static Map<String, Object> deployData(Map<String, Object> params, String content) {
        Map<String, Object> result = new HashMap<>(10);

        DcBinder binder = new ScheduleModelBinder();
        DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(binder);
        dcxmlSerializer.setNewlines(true);
        dcxmlSerializer.setIndent(true);
        Object data = dcxmlSerializer.deserializeFromString(content, null);

        if (data instanceof DeployScheduleEntity) {
            Map<String, Object> deployResult = deployNew((DeployScheduleEntity) data, params);
            // In upgrade mode the scheduler is not notified here; any mode value other than
            // "upgrade", including a missing one, triggers afterUpdateSchedules for the single
            // schedule, which itself does nothing unless the deploy succeeded.
            Object modeObj = params.get("deployMode");
            if (!"upgrade".equals(modeObj)) {
                ScheduleMainEntity scheduleMainEntity =
                        ((DeployScheduleEntity) data).getScheduleMainEntity();
                if (scheduleMainEntity != null) {
                    afterUpdateSchedules(deployResult,
                            Collections.singletonList(scheduleMainEntity.getId()));
                }
            }
            return deployResult;
        }
        result.put(SUCCESS, true);
        return result;
    }

    /**
     * Saves task definitions, jobs, schedules and then scripts from several packages at once; an
     * empty datas list fails immediately with a localized message and writes nothing, not even the
     * scripts.
     */
    private static Map<String, Object> batchDeploy(List<DeployScheduleEntity> datas,
                                                   List<DeployScriptEntity> deployScriptEntities) {

        Map<String, Object> result = new HashMap<>(10);
        if (datas.isEmpty()) {
            result.put(SUCCESS, false);
            String msg = ResManager.loadKDString("没有调度文件可以导入。",
                    "ScheduleDeployServiceImpl_1", MSERVICE_SCHEDULE, new Object[0]);
            result.put(MSG, msg);
            log.info(msg);
            return result;
        }
        // Entities are keyed by id, so when two packages carry the same id the one put last wins;
        // override and non-override entries are kept apart until their database fields have been
        // merged.
        Map<String, ScheduleMainEntity> overrideSchList = new HashMap<>(10);
        Map<String, JobMainEntity> overridejobList = new HashMap<>(10);
        Map<String, TaskDefineMainEntity> overrideTaskDefineList = new HashMap<>(10);
        Map<String, ScheduleMainEntity> partOverrideSchList = new HashMap<>(10);
        Map<String, JobMainEntity> partOverridejobList = new HashMap<>(10);
        Map<String, TaskDefineMainEntity> partOverrideTaskDefineList = new HashMap<>(10);
        for (DeployScheduleEntity data : datas) {

            // Override packages are saved exactly as exported; non-override packages first take
            // some fields from the rows already in the database.
            if (data.isOverride()) {

                overrideSchList.put(data.getScheduleMainEntity().getId(),
                        data.getScheduleMainEntity());


                data.getJobMainEntityList().forEach(it -> overridejobList.put(it.getId(), it));


                data.getJobTaskMainEntityList()
                        .forEach(it -> overrideTaskDefineList.put(it.getId(), it));
            } else {

                partOverrideSchList.put(data.getScheduleMainEntity().getId(),
                        data.getScheduleMainEntity());

                for (JobMainEntity job : data.getJobMainEntityList()) {
                    partOverridejobList.put(job.getId(), job);
                }
                for (TaskDefineMainEntity taskdefine : data.getJobTaskMainEntityList()) {
                    partOverrideTaskDefineList.put(taskdefine.getId(), taskdefine);
                }
            }

        }


        // For non-override schedules, status, plan (cron), start and end time and repeat mode are
        // copied from existing t_sch_schedule rows onto the incoming entities, so a redeploy keeps
        // the values set on the target system. Ids not yet in the table keep the package values.
        // fstatus "1" means enabled; any other value, including null, means disabled.
        if (!partOverrideSchList.isEmpty()) {

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder
                    .append("select fid,fstatus,fplan,fstarttime,fendtime,frepeatmode from t_sch_schedule where ")
                    .appendIn("fid", partOverrideSchList.keySet().toArray());

            // The row count returned by the callback is not used; the callback exists for its side
            // effect on the entities.
            DB.query(DBRoute.of("sys"), sqlBuilder, rs -> {
                int size = 0;
                while (rs.next()) {
                    String id = rs.getString("fid");
                    boolean enable = StringUtils.equals("1", rs.getString("fstatus"));
                    String cron = rs.getString("fplan");
                    Date start = rs.getTimestamp("fstarttime");
                    Date end = rs.getTimestamp("fendtime");
                    ScheduleMainEntity obj = partOverrideSchList.get(id);
                    if (obj != null) {
                        obj.setEnable(enable);
                        obj.setStartTime(start);
                        obj.setEndTime(end);
                        obj.setCron(cron);
                        obj.setRepeatMode(rs.getString("frepeatmode"));
                    }
                    size++;
                }
                return size;
            });
        }

        // Jobs keep only their existing enabled status; every other job field comes from the
        // package.
        if (!partOverridejobList.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,fstatus from t_sch_job where ")
                    .appendIn("fid", partOverridejobList.keySet().toArray());

            DB.query(DBRoute.of("sys"), sqlBuilder, rs -> {
                int size = 0;
                while (rs.next()) {
                    String id = rs.getString("fid");
                    boolean enable = StringUtils.equals("1", rs.getString("fstatus"));
                    JobMainEntity obj = partOverridejobList.get(id);
                    if (obj != null) {
                        obj.setEnable(enable);
                    }
                    size++;
                }
                return size;
            });
        }


        // Non-override entries are merged last, so on an id clash they replace the override entry.
        // Example: schedule S in an override package and in a non-override package is saved with
        // the non-override entity, carrying the database status.
        overrideSchList.putAll(partOverrideSchList);
        overridejobList.putAll(partOverridejobList);
        overrideTaskDefineList.putAll(partOverrideTaskDefineList);
        // The duplicate checks remove repeated locale rows from the entities in place, so the save
        // below writes the deduplicated lists; the reports stay in the result even when the save
        // fails.
        result.put(TASK_DEFINE_MAIN_ENTITYL_REPEAT_INDEX_MSG, checkTaskDefineMainEntityLRepeatIndexs(
                new ArrayList<>(overrideTaskDefineList.values())));
        result.put(JOB_MAIN_ENTITYL_REPEAT_INDEX_MSG,
                checkJobMainEntityLRepeatIndexs(new ArrayList<>(overridejobList.values())));
        result.put(SCHEDULE_MAIN_ENTITYL_REPEAT_INDEX_MSG, checkScheduleMainEntityLRepeatIndex(
                new ArrayList<>(overrideSchList.values())));

        // Task definitions, jobs and schedules are saved in one new transaction in that order. Any
        // exception marks it for rollback and puts the exception message under MSG, so no partial
        // set of the three is committed.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                ScheduleEntityWriter
                        .saveTaskDefine(new ArrayList<>(overrideTaskDefineList.values()));
                ScheduleEntityWriter.saveJob(new ArrayList<>(overridejobList.values()));
                ScheduleEntityWriter.saveSchedule(new ArrayList<>(overrideSchList.values()));
                result.put(SUCCESS, true);
            } catch (Exception ex) {
                tx.markRollback();
                result.put(SUCCESS, false);
                result.put(MSG, ex.getMessage());
            }
            // Scripts are saved in their own new transaction and only after the entity save
            // succeeded, so a failed entity save leaves the scripts unsaved as well.
            boolean success = (boolean) result.get(SUCCESS);
            if (success) {
                try (TXHandle txHandle = TX.requiresNew()) {
                    ScheduleEntityWriter.saveScript(deployScriptEntities);
                }
            }
            // One operation log entry per entity kind is written whether or not the save
            // succeeded.
            buildLogInfo("sch_schedule", "sch_import");
            buildLogInfo("sch_job", "job_import");
            buildLogInfo("sch_taskdefine", "task_import");
        }
        return result;
    }

    /**
     * Keeps the first locale row for each id plus localeId key and removes later ones through the
     * iterator, so the entity's locale list must support removal. Example: two rows with id A and
     * locale zh_CN → the second is removed and reported as "pkId=…Id=AlocaleId=zh_CNname=…".
     */
    private static List<String> checkTaskDefineMainEntityLRepeatIndexs(
            List<TaskDefineMainEntity> taskDefineMainEntityList) {

        List<String> taskDefineMainEntityLRepeatIndexs = new ArrayList<>(8);
        for (TaskDefineMainEntity taskDefineMainEntity : taskDefineMainEntityList) {
            List<TaskDefineMainEntityL> localeCollection =
                    taskDefineMainEntity.getLocaleCollection();
            Set<String> uniqueIndex = new HashSet<>(localeCollection.size());
            Iterator<TaskDefineMainEntityL> iterator = localeCollection.iterator();
            while (iterator.hasNext()) {
                TaskDefineMainEntityL next = iterator.next();
                String localeIdFIdIndex = next.getId() + next.getLocaleId();
                if (!uniqueIndex.add(localeIdFIdIndex)) {
                    StringBuilder repeatIndexMsg = new StringBuilder();
                    repeatIndexMsg.append("pkId=").append(next.getPkId()).append("Id=")
                            .append(next.getId()).append("localeId=").append(next.getLocaleId())
                            .append("name=").append(next.getName());
                    taskDefineMainEntityLRepeatIndexs.add(repeatIndexMsg.toString());
                    iterator.remove();
                }
            }
        }
        return taskDefineMainEntityLRepeatIndexs;
    }

    /**
     * Same duplicate removal for job locale rows; the report fields are separated by commas.
     */
    private static List<String> checkJobMainEntityLRepeatIndexs(List<JobMainEntity> jobMainEntityList) {

        List<String> repeatIndexs = new ArrayList<>(8);
        for (JobMainEntity jobMainEntity : jobMainEntityList) {
            List<JobMainEntityL> localeCollection = jobMainEntity.getLocaleCollection();
            Set<String> uniqueIndex = new HashSet<>(localeCollection.size());
            Iterator<JobMainEntityL> iterator = localeCollection.iterator();
            while (iterator.hasNext()) {
                JobMainEntityL next = iterator.next();
                String localeIdFIdIndex = next.getId() + next.getLocaleId();
                if (!uniqueIndex.add(localeIdFIdIndex)) {
                    StringBuilder repeatIndexMsg = new StringBuilder();
                    repeatIndexMsg.append("pkId=").append(next.getPkId()).append(",").append("Id=")
                            .append(next.getId()).append(",").append("localeId=")
                            .append(next.getLocaleId()).append(",").append("name=")
                            .append(next.getName());
                    repeatIndexs.add(repeatIndexMsg.toString());
                    iterator.remove();
                }
            }
        }
        return repeatIndexs;
    }

    /**
     * Same duplicate removal for schedule locale rows, with comma separated report fields.
     */
    private static List<String> checkScheduleMainEntityLRepeatIndex(
            List<ScheduleMainEntity> scheduleMainEntityList) {

        List<String> repeatIndexs = new ArrayList<>(8);
        for (ScheduleMainEntity scheduleMainEntity : scheduleMainEntityList) {
            List<ScheduleMainEntityL> localeCollection = scheduleMainEntity.getLocaleCollection();
            Set<String> uniqueIndex = new HashSet<>(localeCollection.size());
            Iterator<ScheduleMainEntityL> iterator = localeCollection.iterator();
            while (iterator.hasNext()) {
                ScheduleMainEntityL next = iterator.next();
                String localeIdFIdIndex = next.getId() + next.getLocaleId();
                if (!uniqueIndex.add(localeIdFIdIndex)) {
                    StringBuilder repeatIndexMsg = new StringBuilder();
                    repeatIndexMsg.append("pkId=").append(next.getPkId()).append(",").append("Id=")
                            .append(next.getId()).append(",").append("localeId")
                            .append(next.getLocaleId()).append(",").append("name")
                            .append(next.getName());
                    repeatIndexs.add(repeatIndexMsg.toString());
                    iterator.remove();
                }
            }
        }
        return repeatIndexs;
    }

    /**
     * Looks up ILogService through ServiceFactory and adds one operation log entry for the given
     * form and operation number.
     */
    private static void buildLogInfo(String formId, String opNumber) {
        ILogService logService = ServiceFactory.getService("ILogService");
        AppLogInfo logInfo = doBuildLogInfo(formId, opNumber);
        logService.addLog(logInfo);
    }

    /**
     * Fills the entry from the current RequestContext (user, org, client type, login IP) and the
     * current time. The user id is parsed with Long.valueOf, so a non-numeric user id throws
     * NumberFormatException. The operation name is bound to opNumber with a multi-language label,
     * and the description is a localized text.
     */
    private static AppLogInfo doBuildLogInfo(String formId, String opNumber) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        logInfo.setBizAppID("18XSXYEL8//U");
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        MultiLangEnumBridge opNameBridge =
                new MultiLangEnumBridge("调度数据导入", "ScheduleDeployServiceImpl_3", MSERVICE_SCHEDULE);
        logInfo.setOpName(opNumber, opNameBridge);
        String opDesc = ResManager.loadKDString("调度数据导入成功。",
                "ScheduleDeployServiceImpl_2", MSERVICE_SCHEDULE, new Object[0]);
        logInfo.setOpDescription(opDesc);
        return logInfo;
    }

    /**
     * Deploys a single package with no scripts through batchDeploy and does not notify the
     * scheduler.
     */
    private static Map<String, Object> deploy(DeployScheduleEntity data) {
        List<DeployScheduleEntity> list = new ArrayList<>(3);
        list.add(data);
        return batchDeploy(list, new ArrayList<>());
    }

    /**
     * Entry point for one serialized package; params may carry deployMode, filename and path.
     */
    @Override
    public Map<String, Object> deployXml(Map<String, Object> params, String content) {
        return deployData(params, content);
    }

    /**
     * Takes the record-based path only when the deploy-info table exists and deployMode is
     * "upgrade"; otherwise the package is deployed without checking or writing T_SCH_DEPLOYINFO.
     */
    private static Map<String, Object> deployNew(final DeployScheduleEntity data,
                                                 Map<String, Object> params) {
        // 升级模式下根据部署记录判断是否部署
        Object modeObj = params.get("deployMode");

        // 判断新表是否存在
        if (isExistSchDeployInfoTable() && modeObj != null
                && StringUtils.equals(String.valueOf(modeObj), "upgrade")) {
            // String.valueOf turns a missing filename or path into the text "null", which is then
            // used as the file name in the record lookups. Only the exact version "2.0" takes the
            // new-version path; any other value, including null, takes the old one.
            String dataVersion = data.getVersion();
            String filename = String.valueOf(params.get("filename"));
            String path = String.valueOf(params.get("path"));

            // 2.0版本的数据部署 判断T_SCH_DEPLOYINFO表：若包名不存在则与该计划最新的2.0部署记录比较exportTime;若包名已经存在则比较该记录的exportTime,继续部署或跳过部署
            if (StringUtils.equals("2.0", dataVersion)) {
                return deployNewVerData(data, filename, path);
            }
            // 1.0版本的数据部署 判断T_SCH_DEPLOYINFO表：该调度计划的2.0已部署,跳过部署；该调度计划的1.0已部署,跳过部署;若该调度计划的2.0、1.0都未部署，继续部署
            else {
                return deployOldVerData(data, filename, path);
            }
        }
        // 直接部署
        else {
            return deploy(data);
        }
    }

    /**
     * Splits mixed deploy entities by type and ignores any other subtype. The ids of all schedule
     * packages are collected, and after the batch save the scheduler is notified for each of them
     * if it succeeded.
     */
    @Override
    public Map<String, Object> deploy(List<AbstractDeployEntity> datas) {
        List<DeployScheduleEntity> deployDatas = new ArrayList<>(datas.size());
        List<DeployScriptEntity> deployScriptEntities = new ArrayList<>(8);
        List<String> scheduleIds = new ArrayList<>(datas.size());
        for (AbstractDeployEntity data : datas) {
            if (data instanceof DeployScheduleEntity) {
                deployDatas.add((DeployScheduleEntity) data);
                ScheduleMainEntity scheduleMainEntity =
                        ((DeployScheduleEntity) data).getScheduleMainEntity();
                if (scheduleMainEntity != null) {
                    scheduleIds.add(scheduleMainEntity.getId());
                }
            } else if (data instanceof DeployScriptEntity) {
                deployScriptEntities.add((DeployScriptEntity) data);
            }
        }
        Map<String, Object> result = batchDeploy(deployDatas, deployScriptEntities);
        afterUpdateSchedules(result, scheduleIds);
        return result;
    }

    /**
     * Runs two queries: first the ids of task definitions whose appid equals appNum, then every
     * schedule whose job's task class is one of those ids, loaded with all its fields.
     */
    @Override
    public DynamicObjectCollection querySchedules(final String appNum) {
        QFilter taskFilter = new QFilter("appid", "=", appNum);
        DynamicObjectCollection taskColl =
                ORM.create().query("sch_taskdefine", "id", taskFilter.toArray());
        List<Object> taskIdList = new ArrayList<>();
        for (DynamicObject tempTask : taskColl) {
            taskIdList.add(tempTask.getPkValue());
        }
        QFilter scheduleFilter = new QFilter("job.taskclassname.id", "in", taskIdList);
        return ORM.create().query("sch_schedule", scheduleFilter.toArray());
    }

    /**
     * Reads deploy packages for the given schedule ids and writes one file per package under
     * exportPath.
     */
    @Override
    public Map<String, Object> expScheduleDeployDatas(List<String> scheduleIds, String exportPath,
                                                      boolean isOverride) {
        return saveTmpScheduleDeployDatas(getScheduleDeployDatas(scheduleIds, isOverride),
                exportPath);
    }

    /**
     * The override flag travels to the reader in a one-entry params map under the key "override".
     */
    private List<DeployScheduleEntity> getScheduleDeployDatas(List<String> scheduleIds,
                                                              boolean isOverride) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("override", isOverride);
        return ScheduleEntityReader.getDeployDatasByScheduleId(scheduleIds, params);
    }

    /**
     * Serializes each package to UTF-8 DCXML in a file named schedule_<number>_<millis>.schdata,
     * for example schedule_S001_123456.schdata. An IOException sets success to false and stores
     * the stack trace under "message", but the loop goes on with the next package, so later
     * failures overwrite earlier messages.
     */
    private Map<String, Object> saveTmpScheduleDeployDatas(List<DeployScheduleEntity> datas,
                                                           String exportPath) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(SUCCESS, true);
        DcBinder binder = new ScheduleModelBinder();
        DcxmlSerializer dcxmlSerializer = new DcxmlSerializer(binder);
        dcxmlSerializer.setNewlines(true);
        dcxmlSerializer.setIndent(true);
        dcxmlSerializer.setNeedDBIgnore(true);
        for (DeployScheduleEntity data : datas) {
            // 文件名格式：schedule_编号_时间戳.schdata
            String fileName = String.format("schedule_%1$s_%2$s.schdata",
                    data.getScheduleMainEntity().getNumber(), System.currentTimeMillis());
            String fullPath = String.format("%1$s%2$s%3$s", exportPath, File.separator, fileName);
            // Every "../" sequence in the full path is replaced with "#" before it is turned into
            // a Path.
            Path exportFilePath = Paths.get(fullPath.replace("../", "#"));
            try (OutputStreamWriter outputStreamWriter =
                         new OutputStreamWriter(Files.newOutputStream(exportFilePath),
                                 StandardCharsets.UTF_8)) {
                outputStreamWriter.write(dcxmlSerializer.serializeToString(data, null));
            } catch (IOException e) {
                String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                resultMap.put(SUCCESS, false);
                resultMap.put("message", errMsg);
            }
        }
        return resultMap;
    }

    /**
     * Decides for a "2.0" package. If its file name has no record yet, it is skipped when the
     * latest 2.0 record of the same schedule has an export time not earlier than the package's.
     * Example: package 1000 against record 1000 → skipped; package 1001 → deployed with a new
     * record.
     */
    private static Map<String, Object> deployNewVerData(DeployScheduleEntity data, String filename,
                                                        String path) {

        Map<String, Object> result = new HashMap<>(2);
        ScheduleDeployInfo scheduleDeployInfo = queryDeployInfoByFileName(filename);
        final String deployingSchId = data.getScheduleMainEntity().getId();

        // (1)该包未部署过
        if (scheduleDeployInfo == null) {
            // A null result means the schedule has no 2.0 record yet, so the package is deployed
            // and a new record is inserted.
            ScheduleDeployInfo lastNewVerDeployInfo =
                    queryLastNewVerDeployInfoBySchId(data.getScheduleMainEntity().getId());
            // 该计划已有导出时间不早于该包的2.0部署记录
            if (lastNewVerDeployInfo != null
                    && data.getExportTime() <= lastNewVerDeployInfo.getExportTime().getTime()) {
                result.put(SUCCESS, false);
                String msg = String.format(
                        ResManager.loadKDString(
                                "该调度计划数据包：%1$s，为2.0版本数据包，已有更新文件部署过：%2$s，跳过部署。",
                                "ScheduleDeployServiceImpl_6", MSERVICE_SCHEDULE, new Object[0]),
                        filename, lastNewVerDeployInfo.getFileName());
                result.put(MSG, msg);
                log.info("该调度计划数据包：{}，为2.0版本数据包，已有更新文件部署过：{}，跳过部署。", filename,
                        lastNewVerDeployInfo.getFileName());
                return result;
            }
            // 否则继续部署
            else {
                return deployAndSaveDeployInfo(data, filename, path, scheduleDeployInfo);
            }
        }

        // (2)该包已部署过：同一调度计划且exportTime不新于部署记录时跳过部署
        else {
            // A record for this file name exists. It skips only when that record belongs to the
            // same schedule and the package is not newer. A different schedule id or a newer
            // export time redeploys and overwrites the same record, keeping its FID.
            if (StringUtils.equals(scheduleDeployInfo.getSchId(), deployingSchId)
                    && data.getExportTime() <= scheduleDeployInfo.getExportTime().getTime()) {
                result.put(SUCCESS, false);
                String msg = String.format(
                        ResManager.loadKDString("该调度计划数据包：%s，为2.0版本数据包，已部署过，跳过部署。",
                                "ScheduleDeployServiceImpl_7", MSERVICE_SCHEDULE, new Object[0]),
                        filename);
                result.put(MSG, msg);
                log.info("该调度计划数据包：{}，为2.0版本数据包，已部署过，跳过部署。", filename);
                return result;
            }
            // 否则继续部署并更新部署记录
            else {
                return deployAndSaveDeployInfo(data, filename, path, scheduleDeployInfo);
            }
        }

    }

    /**
     * Decides for a package of any version other than "2.0". Any 2.0 record for the schedule
     * blocks it first. After that, any record with the same file name blocks it, whatever its
     * schedule or version. Only when neither exists is it deployed and a new record inserted.
     */
    private static Map<String, Object> deployOldVerData(DeployScheduleEntity data, String filename,
                                                        String path) {
        Map<String, Object> result = new HashMap<>(2);
        // 已经部署过2.0版本,跳过部署
        if (deployedNewVersionData(data.getScheduleMainEntity().getId())) {
            result.put(SUCCESS, false);
            String msg = String.format(ResManager.loadKDString(
                    "该调度计划数据包：%s，为1.0版本数据包，已存在2.0版本数据包部署记录，跳过部署。",
                    "ScheduleDeployServiceImpl_4", MSERVICE_SCHEDULE, new Object[0]), filename);
            result.put(MSG, msg);
            log.info(msg);
            return result;
        }
        // 未部署过2.0版本，部署过1.0版本，跳过部署
        ScheduleDeployInfo scheduleDeployInfo = queryDeployInfoByFileName(filename);
        if (scheduleDeployInfo != null) {
            result.put(SUCCESS, false);
            String msg = String.format(
                    ResManager.loadKDString("该调度计划数据包：%s，为1.0版本数据包，已部署过，跳过部署。",
                            "ScheduleDeployServiceImpl_5", MSERVICE_SCHEDULE, new Object[0]),
                    filename);
            result.put(MSG, msg);
            log.info(msg);
            return result;
        }
        // 未部署过2.0版本，未部署过1.0版本，开始部署
        else {
            return deployAndSaveDeployInfo(data, filename, path, null);
        }

    }

    /**
     * Only the first matching row is read; with no row the callback returns null. The file name is
     * copied from the argument, not from the row.
     */
    private static ScheduleDeployInfo queryDeployInfoByFileName(String filename) {
        final String querySql =
                "SELECT FID,FEXECTIME,FSCHID,FVERSION,FPATH,FEXPORTTIME FROM T_SCH_DEPLOYINFO WHERE FFILENAME = ?";
        return DB.query(DBRoute.basedata, querySql, new Object[]{filename}, rs -> {
            ScheduleDeployInfo scheduleDeployInfo = null;
            if (rs.next()) {
                scheduleDeployInfo = new ScheduleDeployInfo();
                scheduleDeployInfo.setFileName(filename);
                scheduleDeployInfo.setId(rs.getLong("FID"));
                scheduleDeployInfo.setExecTime(rs.getTimestamp("FEXECTIME"));
                scheduleDeployInfo.setSchId(rs.getString("FSCHID"));
                scheduleDeployInfo.setVersion(rs.getString("FVERSION"));
                scheduleDeployInfo.setPath(rs.getString("FPATH"));
                scheduleDeployInfo.setExportTime(rs.getTimestamp("FEXPORTTIME"));
                return scheduleDeployInfo;
            }
            return null;
        });
    }

    /**
     * Loads every 2.0 record of the schedule and returns the one with the largest export time, or
     * null when there is none.
     */
    private static ScheduleDeployInfo queryLastNewVerDeployInfoBySchId(String schId) {
        final String querySql =
                "SELECT FID,FFILENAME,FEXECTIME,FPATH,FEXPORTTIME FROM T_SCH_DEPLOYINFO WHERE FSCHID = ? AND FVERSION = ?";
        final Object[] params = new Object[]{schId, "2.0"};
        List<ScheduleDeployInfo> scheduleDeployInfos =
                DB.query(DBRoute.basedata, querySql, params, rs -> {
                    List<ScheduleDeployInfo> temp = new ArrayList<>(8);
                    while (rs.next()) {
                        ScheduleDeployInfo scheduleDeployInfo = new ScheduleDeployInfo();
                        scheduleDeployInfo.setSchId(schId);
                        scheduleDeployInfo.setVersion("2.0");
                        scheduleDeployInfo.setPath(rs.getString("FPATH"));
                        scheduleDeployInfo.setFileName(rs.getString("FFILENAME"));
                        scheduleDeployInfo.setExportTime(rs.getTimestamp("FEXPORTTIME"));
                        scheduleDeployInfo.setExecTime(rs.getTimestamp("FEXECTIME"));
                        scheduleDeployInfo.setId(rs.getLong("FID"));
                        temp.add(scheduleDeployInfo);
                    }
                    return temp;
                });

        if (scheduleDeployInfos.isEmpty()) {
            return null;
        }

        // 取导出时间最新的部署记录
        long lastTime = 0;
        int i = -1;
        // Only a strictly larger time replaces the current choice, so ties keep the earlier row.
        // Example: times 500, 900, 700 → index 1. If every time is zero or less, i stays -1 and
        // null is returned.
        for (int j = 0; j < scheduleDeployInfos.size(); j++) {
            long exportTime = scheduleDeployInfos.get(j).getExportTime().getTime();
            if (exportTime > lastTime) {
                i = j;
                lastTime = exportTime;
            }
        }
        if (i != -1) {
            return scheduleDeployInfos.get(i);
        } else {
            return null;
        }

    }

    /**
     * True when at least one 2.0 record exists for the schedule; the result is boxed and unboxed
     * by the caller.
     */
    private static Boolean deployedNewVersionData(String schId) {
        final String existSql =
                "SELECT COUNT(*) FROM T_SCH_DEPLOYINFO WHERE FSCHID = ? AND FVERSION = ?";
        List<Object> params = new ArrayList<>(2);
        params.add(schId);
        params.add("2.0");
        return DB.query(DBRoute.basedata, existSql, params.toArray(), rs -> {
            if (rs.next()) {
                return rs.getLong(1) > 0;
            }
            return false;
        });

    }

    /**
     * Runs batchDeploy for the one package and touches the deploy record only if that succeeded. A
     * null record gets a fresh id and is inserted; an existing one is updated in place. The record
     * is written after the batch transaction, so a failing write does not undo the deployed
     * entities. The scheduler is not notified on this path.
     */
    private static Map<String, Object> deployAndSaveDeployInfo(final DeployScheduleEntity data,
                                                               String filename, String path, ScheduleDeployInfo scheduleDeployInfo) {
        List<DeployScheduleEntity> datas = new ArrayList<>();
        datas.add(data);
        Map<String, Object> result = batchDeploy(datas, new ArrayList<>());
        Boolean success = (Boolean) result.get(SUCCESS);
        if (success) {
            boolean isSave = false;
            if (scheduleDeployInfo == null) {
                scheduleDeployInfo = new ScheduleDeployInfo();
                scheduleDeployInfo.setId(ID.genLongId());
                isSave = true;
            }
            scheduleDeployInfo.setSchId(data.getScheduleMainEntity().getId());
            scheduleDeployInfo.setFileName(filename);
            scheduleDeployInfo.setExecTime(new Date());
            scheduleDeployInfo.setVersion(data.getVersion());
            scheduleDeployInfo.setPath(path);
            // An export time of 0 stores the current time instead. Example: exportTime 0 at deploy
            // → record holds the deploy moment, so an older package for the same file name and
            // schedule is skipped later.
            scheduleDeployInfo.setExportTime(
                    data.getExportTime() == 0 ? new Date() : new Date(data.getExportTime()));

            if (isSave) {
                saveDeployInfo(scheduleDeployInfo);
            } else {
                updateDeployInfo(scheduleDeployInfo);
            }
        }
        return result;
    }

    /**
     * Inserts a new record; the parameter order matches the column list. Any database error is
     * logged with the file name and rethrown to the caller.
     */
    private static void saveDeployInfo(ScheduleDeployInfo scheduleDeployInfo) {
        final String insertSql =
                "INSERT INTO T_SCH_DEPLOYINFO (FID,FFILENAME,FEXECTIME,FSCHID,FVERSION,FEXPORTTIME,FPATH) VALUES(?,?,?,?,?,?,?)";
        List<Object> params = new ArrayList<>(8);
        params.add(scheduleDeployInfo.getId());
        params.add(scheduleDeployInfo.getFileName());
        params.add(scheduleDeployInfo.getExecTime());
        params.add(scheduleDeployInfo.getSchId());
        params.add(scheduleDeployInfo.getVersion());
        params.add(scheduleDeployInfo.getExportTime());
        params.add(scheduleDeployInfo.getPath());
        try {
            DB.execute(DBRoute.basedata, insertSql, params.toArray(new Object[params.size()]));
        } catch (Exception e) {
            log.error("调度计划文件：%s，插入部署记录失败。", scheduleDeployInfo.getFileName());
            throw e;
        }

    }

    /**
     * Updates every column except FID, with FID as the last parameter for the WHERE clause; errors
     * are logged and rethrown.
     */
    private static void updateDeployInfo(ScheduleDeployInfo scheduleDeployInfo) {
        final String updateSql =
                "UPDATE T_SCH_DEPLOYINFO SET FFILENAME = ?,FEXECTIME=?,FSCHID=?,FVERSION=?,FEXPORTTIME=?,FPATH=? WHERE FID=?";
        List<Object> params = new ArrayList<>(8);
        params.add(scheduleDeployInfo.getFileName());
        params.add(scheduleDeployInfo.getExecTime());
        params.add(scheduleDeployInfo.getSchId());
        params.add(scheduleDeployInfo.getVersion());
        params.add(scheduleDeployInfo.getExportTime());
        params.add(scheduleDeployInfo.getPath());
        params.add(scheduleDeployInfo.getId());
        try {
            DB.execute(DBRoute.basedata, updateSql, params.toArray(new Object[params.size()]));
        } catch (Exception e) {
            log.error("调度计划文件：%s，更新部署记录失败。", e);
            throw e;
        }
    }

    /**
     * The existence check is cached per account. Both true and false are cached, so a table
     * created after a false result stays unseen until the entry times out, and upgrade packages
     * are deployed directly in the meantime.
     */
    private static boolean isExistSchDeployInfoTable() {
        LocalMemoryCache cache = getCache(RequestContext.get().getAccountId());
        String key = "EXIST_DEPLOY_INFO_TABLE";
        Object obj = cache.get(key);
        if (obj != null) {
            return (Boolean) obj;
        }
        boolean existsDeployInfoTable = DB.exitsTable(DBRoute.basedata, "T_SCH_DEPLOYINFO");
        cache.put(key, existsDeployInfoTable);
        return existsDeployInfoTable;
    }

    /**
     * Returns the account's local memory cache in the SCHEDULE_SERVICE_REGION region, configured
     * with a 1800 timeout and at most 1000 items.
     */
    private static LocalMemoryCache getCache(String accountId) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxItemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                "SCHEDULE_SERVICE_REGION", accountId, info);
    }

    /**
     * Notifies the scheduler for each id only when SUCCESS is true. Any exception, including a
     * null SUCCESS being unboxed, is logged and swallowed, so a failure stops the remaining ids
     * without failing the deploy result.
     */
    private static void afterUpdateSchedules(Map<String, Object> result, List<String> scheduleIds) {
        try {
            if ((boolean) result.get(SUCCESS)) {
                ScheduleManager scheduleManager =
                        ServiceFactory.getService(ScheduleManager.class);
                for (String scheduleId : scheduleIds) {
                    scheduleManager.afterUpdateSchedule(scheduleId);
                }
            }
        } catch (Exception e) {
            log.error("Schedule***更新时间轮调度计划失败", e);
        }
    }

}
