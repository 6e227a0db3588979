// Stand-in for the platform's AppLogInfo: one entry of the app log.
package kd.bos.log.api;

public class AppLogInfo {
}
