/*
 * Stops the list from opening a record form unless the current user is an administrator, and
 * cancels the open with a localized message otherwise.
 */
package kd.bos.base.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 灰度发布[功能名称:灰度发布 灰度应用]-插件
 */
public class GatedLaunchAppListPluginListPlugin extends AbstractListPlugin {


    /**
     * 列表打开单据表单界面之前事件，通过设置PreOpenFormEventArgs的属性，来控制是否打开列表单据
     *
     * @param e - PreOpenFormEventArgs 打开单据表单界面事件参数
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //使用权限校验，管理员有权限
        long userid = Long.parseLong(RequestContext.get().getUserId());
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userid);
        if (!isAdmin) {
            e.setCancel(true);
            e.setCancelMessage(
                    ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。",
                            "GatedLaunchAppListPluginListPlugin_0",
                            "bos-base-formplugin"));
        }
    }
}
