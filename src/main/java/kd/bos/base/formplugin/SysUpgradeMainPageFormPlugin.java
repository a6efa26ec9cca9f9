/*
 * Shows the system upgrade notice on the home page through a delayed client callback.
 * afterCreateNewData registers "sysNotice", and clientCallBack sends that callback to
 * showSysNotice. showSysNotice opens the sys_upgrade_notice form modally and then writes the cache
 * marker that stops it from opening again.
 */
package kd.bos.base.formplugin;

import java.util.EventObject;

import kd.bos.base.cache.BaseCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;

/**
 * 系统升级通知-主页提示信息
 */
public class SysUpgradeMainPageFormPlugin extends AbstractFormPlugin {

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String actionId = e.getName();
        if("sysNotice".equals(actionId)) {
            showSysNotice();
        }    
    }

    /**
     * 弹出系统升级公告。
     * 已弹出过、新租户、既非管理员也非cosmic用户、或已设置不再提示的用户不弹出。
     */
    private void showSysNotice() {
        // 判断是否已经弹出
        Object isExist = BaseCache.getSysNoticeCache();
        // The marker is written by putSysNoticeCache only after the form has been shown.
        if("exist".equals(isExist)) {
            return;
        }
        // 新租户不提示
        boolean isNewTenant = InitailVersionServiceHelper.isInitailVersion(6);
        if(isNewTenant) {
            return;
        }
        long currentUserId = RequestContext.get().getCurrUserId();
        // 判断是否是cosmic用户
        boolean isCosmic = PermCommonUtil.isCosmicUser(currentUserId);
        // 判断是否是管理员
        boolean isAdmin = PermissionServiceHelper.isAdminUser(currentUserId);
        // Both checks always run; being either an admin or a cosmic user is enough to continue.
        if(!isAdmin && !isCosmic) {
            return;
        }
        // 判断是否是不提示用户
        boolean isNoNoticeUser = isNoNoticeUser(currentUserId);
        if(isNoNoticeUser) {
            return;
        }
        // 打开窗口
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("sys_upgrade_notice");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
        // 存缓存
        BaseCache.putSysNoticeCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Registers the callback name that clientCallBack matches as "sysNotice".
        getView().addClientCallBack("sysNotice", 100);
    }

    /**
     * 判断当前用户是否是不提示用户
     * @param currentUserId
     * @return
     */
    private boolean isNoNoticeUser(long currentUserId) {
        boolean isNoNoticeUser = false;
        DynamicObject noNoticeUserObj = BusinessDataServiceHelper.loadSingleFromCache(
        		"sys_upgrade_notnoticeuser",
                "user", new QFilter[] { new QFilter("user", "=",currentUserId) });
        // Any stored row for this user, which SysUpgradeNoticeFormPlugin saves, means the notice
        // is suppressed.
        if(noNoticeUserObj != null) {
            isNoNoticeUser = true;
        }
        return isNoNoticeUser;
    }
}
