// Stand-in for the platform's ServiceFactory. It hands out two stand-ins: an app log service that writes
// each entry to the log, and, for the platform's scheduler (a server that runs jobs on other machines),
// a ScheduleManager that logs the id of each schedule it is told of.
package kd.bos.service;

import java.util.Map;

import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {
    private static final Log log = LogFactory.getLog(ServiceFactory.class);
    private static final Map<String, Object> SERVICES = Map.of(
            "ILogService", (ILogService) logInfo -> log.info("app log: {}", logInfo),
            "ScheduleManager", (ScheduleManager) scheduleId -> log.info("scheduler: schedule {} updated", scheduleId));

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type.getSimpleName()));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(String name) {
        return (T) SERVICES.get(name);
    }
}
