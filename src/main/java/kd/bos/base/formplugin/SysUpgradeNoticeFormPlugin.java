/*
 * Handles the upgrade notice form. When notips is ticked, the "know" toolbar button stores the
 * current user in sys_upgrade_notnoticeuser, the table SysUpgradeMainPageFormPlugin checks before
 * showing the notice. The "opendetail" operation opens the sys_upgrade_illustration form modally.
 * beforeBindData swaps three images by language tag, the same way SysUpgradeFormPlugin does.
 */
package kd.bos.base.formplugin;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 系统升级通知
 */
public class SysUpgradeNoticeFormPlugin extends AbstractFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(SysUpgradeNoticeFormPlugin.class);
	private static final String IMAGE_KEY = "imageKey";

	@Override
	public void registerListener(EventObject e) {
		// Without this registration, clicks on the "toolbarap" toolbar would not reach itemClick.
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * 工具栏按钮事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("know".equals(evt.getItemKey())) {
			Boolean noNotice = (Boolean) this.getModel().getValue("notips");
			// Boolean.TRUE.equals treats a null checkbox value as not ticked.
			if (Boolean.TRUE.equals(noNotice)) {
				long userId = RequestContext.get().getCurrUserId();

				DynamicObject noticeObj = BusinessDataServiceHelper
						.newDynamicObject("sys_upgrade_notnoticeuser");

				// Loads the current user record from cache so it can be set as the user reference
				// of the new row.
				DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
						new QFilter[] { new QFilter("id", "=", userId) });
				// 设置用户信息
				noticeObj.set("user", userObj);
				// Saving through the "save" operation runs that operation's rules. A failure is
				// only logged, and the user sees no message.
				OperationResult opResult = OperationServiceHelper.executeOperate("save",
						"sys_upgrade_notnoticeuser", new DynamicObject[] { noticeObj },
						OperateOption.create());
				if (!opResult.isSuccess()) {
					LOGGER.warn("不再提示的用户id没有存进表里。");
				}
			}
		}
	}

	/**
	 * 操作前事件处理
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		// 打开升级详情
		if (((FormOperate) source).getOperateKey().equals("opendetail")) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("sys_upgrade_illustration");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 数据加载前处理
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// 查询当前语言环境
		String localLanguage = Lang.get().getLangTag();
		// Simplified Chinese keeps the metadata images; zh-TW gets the _TC files and any other tag
		// the _EN files, for three controls.
		if ("zh-CN".equals(localLanguage)) {
			return;
		}
		HashMap<String, Object> imageMap = new HashMap<>(1);
		HashMap<String, Object> imageMap1 = new HashMap<>(1);
		HashMap<String, Object> imageMap2 = new HashMap<>(1);
		if ("zh-TW".equals(localLanguage)) {
			imageMap.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_sys_TC.png");
			this.getView().updateControlMetadata("imageap", imageMap);
			imageMap1.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_base_TC.png");
			this.getView().updateControlMetadata("imageap1", imageMap1);
			imageMap2.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_dev_TC.png");
			this.getView().updateControlMetadata("imageap2", imageMap2);
		} else {
			imageMap.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_sys_EN.png");
			this.getView().updateControlMetadata("imageap", imageMap);
			imageMap1.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_base_EN.png");
			this.getView().updateControlMetadata("imageap1", imageMap1);
			imageMap2.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_dev_EN.png");
			this.getView().updateControlMetadata("imageap2", imageMap2);
		}

	}

}
