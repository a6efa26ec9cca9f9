/*
 * Records, per account, user and global session, whether the system upgrade notice has been shown,
 * using a marker in a distributed sessionless cache region. putSysNoticeCache stores the marker
 * under the session key and getSysNoticeCache reads it back. Both build the key from the current
 * RequestContext, so a get matches a put only when both run under the same account, user and
 * session.
 */
package kd.bos.base.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 基础服务缓存
 */
public class BaseCache {

    private static final String REGION = "bos_base";

    private static final String TYPE_SYS_NOTICE = "sysnotice";

    private static final String EXIST = "exist";

    /** 会话最长时间（秒） */
    private static final int SESSION_TIMEOUT = 24 * 60 * 60;

    private static DistributeSessionlessCache getCache() {
        // A cache handle is fetched on each call instead of being kept in a field, and every entry
        // lives in the REGION region.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy());
    }

    /**
     * 当前账套、用户与会话的缓存键
     */
    private static String getSessionKey() {
        RequestContext context = RequestContext.get();
        // For example, account 1000, user 5 and session abc give the key "1000_5_abc", so a new
        // global session starts with no marker.
        return context.getAccountId() + "_" + context.getUserId() + "_" + context.getGlobalSessionId();
    }

    /**
     * 本次会话是否已弹出系统升级公告，已弹出时为"exist"
     */
    public static Object getSysNoticeCache() {
        return getCache().get(TYPE_SYS_NOTICE, getSessionKey());
    }

    /**
     * 记录本次会话已弹出系统升级公告
     */
    public static void putSysNoticeCache() {
        // The marker expires after SESSION_TIMEOUT, which is 86400 seconds.
        getCache().put(TYPE_SYS_NOTICE, getSessionKey(), EXIST, SESSION_TIMEOUT);
    }
}
