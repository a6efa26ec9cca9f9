/*
 * Gives the entity number and field keys of the gated-launch user app form as named constants, so
 * callers read its app ids, version, users, user groups and enable switch through these keys.
 */
package kd.bos.base.param.constant;

public interface GatedLaunchAppConst {
    /**
     * 灰度启用应用类
     */
    public static final String GATED_LAUNCH_APP_TYPE = "gated_launch_user_app";
    /**id*/
    public static final String PROP_ID = "id";
    /**应用ID集合*/
    public static final String PROP_APP_IDS = "appids";
    /**投产使用单据ID*/
    public static final String PROP_PROD_NUM = "displayprod";
    /**适配版本*/
    public static final String PROP_VERSION = "version";
    /**灰度启用人员*/
    public static final String PROP_USER = "user";
    /**启动*/
    public static final String PROP_ENABLE = "enable";
    /**灰度启用人员分组*/
    public static final String PROP_USER_GROUP = "usergroup";
}
