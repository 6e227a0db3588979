// Stand-in for the platform's app log service; ServiceFactory hands out one that writes each entry to the log.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo logInfo);
}
