// Stand-in for the platform's local memory cache: a map in this process.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache extends ConcurrentHashMap<String, Object> {
}
