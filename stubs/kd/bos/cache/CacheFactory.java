// Stand-in for the platform's CacheFactory: one local cache per region and account.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String accountId, CacheConfigInfo info) {
        return caches.computeIfAbsent(region + "/" + accountId, key -> new LocalMemoryCache());
    }
}
