/*
 * Resolves gray user groups into the ids of their member users for GatedLaunchUtils.
 */
package kd.bos.base.param.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 灰度用户组工具类
 */
public class GrayUserGroupUtils {
    public static final Log log = LogFactory.getLog(GrayUserGroupUtils.class);

    public static final String ENTITY_NAME = "gray_user_group";

    /**
     * 根据用户组id获取用户
     * @param groupIds 组ids
     * @return 所有用户
     */
    public static Set<String> getMergeUsers(List<Long> groupIds){
        // Each query row carries one user id from the user field of a group whose id is in the
        // list. The set drops users shared by several groups, and the try block closes the
        // DataSet.
        Set<String> res = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryGrayUserGroupUser",
                ENTITY_NAME, "user.fbasedataid",
                new QFilter[]{new QFilter("id", "in", groupIds)}, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                res.add(String.valueOf(r.getLong("user.fbasedataid")));
            }
        }

        return res;
    }
}
