/*
 * Builds the anchor navigation of the upgrade notes page. For any language other than simplified
 * Chinese, it also swaps six images. initialize sends an anchor-point client action, highlights
 * the anchor control and fills it with four top-level entries; the fourth has two nested entries.
 * beforeBindData picks traditional Chinese images for zh-TW and English images for every other tag
 * except zh-CN.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AnchorItems;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

/**
 * 升级说明
 */
public class SysUpgradeFormPlugin extends AbstractFormPlugin {
	private static final String IMAGE_KEY = "imageKey";
	@Override
	public void initialize() {
		Map<String, Object> dataMap = new HashMap<>(1);
		dataMap.put("anchorPoint", "anchorcontrolap");
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// Sends the client an action named "u" that carries the anchor control key under
		// anchorPoint.
		proxy.addAction("u", dataMap);

		AnchorControl anchorCtl = this.getView().getControl("anchorcontrolap");
		anchorCtl.setHighlight(true);

		List<AnchorItems> list = new ArrayList<>(4);
		AnchorItems anchorItems;
		List<AnchorItems> childItems = new ArrayList<>(2);

		// Four empty items are created first and then filled by index; their order in the list is
		// the order shown in the control.
		for (int i = 0; i < 4; i++) {
			anchorItems = new AnchorItems();
			list.add(anchorItems);
		}

		anchorItems = list.get(0);
		anchorItems.setCaption(ResManager.loadKDString("升级说明","SysUpgradeFormPlugin_0", "bos-base-formplugin", new Object[0]));
		anchorItems.setTarget("labelap4");

		anchorItems = list.get(1);
		anchorItems.setCaption(ResManager.loadKDString("升级方案整体描述","SysUpgradeFormPlugin_1", "bos-base-formplugin", new Object[0]));
		anchorItems.setTarget("labelap41");

		anchorItems = list.get(2);
		anchorItems.setCaption(ResManager.loadKDString("应用级调整详情","SysUpgradeFormPlugin_2", "bos-base-formplugin", new Object[0]));
		anchorItems.setTarget("labelap411");

		anchorItems = list.get(3);
		anchorItems.setCaption(ResManager.loadKDString("菜单级调整详情","SysUpgradeFormPlugin_3", "bos-base-formplugin", new Object[0]));
		anchorItems.setTarget("labelap42");

		// The variable is reused for a new child item that is not in the list; it is only reached
		// through childItems.
		anchorItems = new AnchorItems();
		anchorItems.setCaption(ResManager.loadKDString("系统服务云","SysUpgradeFormPlugin_4", "bos-base-formplugin", new Object[0]));
		anchorItems.setTarget("labelap5");

		AnchorItems anchorItems1 = new AnchorItems();
		anchorItems1.setCaption(ResManager.loadKDString("基础服务云","SysUpgradeFormPlugin_5", "bos-base-formplugin", new Object[0]));
		anchorItems1.setTarget("labelap51");

		childItems.add(anchorItems);
		childItems.add(anchorItems1);

		// The fourth entry, the menu-level details item, takes both children, so the two service
		// cloud entries nest under it.
		anchorItems = list.get(3);
		anchorItems.setItems(childItems);

		// Only the four top-level items are passed in; the children come along through setItems.
		anchorCtl.addItems(list);
	}
	
	/**
	 * 数据加载前处理
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// 查询当前语言环境
		String localLanguage = Lang.get().getLangTag();
		// For simplified Chinese, the method returns before any map is built, so the images set in
		// the form metadata stay.
		if("zh-CN".equals(localLanguage)) {
			return;
		}
		HashMap<String, Object> imageMap = new HashMap<>(1);
		HashMap<String, Object> imageMap1 = new HashMap<>(1);
		HashMap<String, Object> imageMap2 = new HashMap<>(1);
		HashMap<String, Object> imageMap3 = new HashMap<>(1);
		HashMap<String, Object> imageMap31 = new HashMap<>(1);
		HashMap<String, Object> imageMap32 = new HashMap<>(1);
		// zh-TW gets the _TC files; every other tag, for example en-US, gets the _EN files.
		if("zh-TW".equals(localLanguage)){
			imageMap.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_sys_TC.png");
			// Each control gets its own map, whose imageKey replaces the image path of that
			// control.
			this.getView().updateControlMetadata("imageap", imageMap);
			imageMap1.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_base_TC.png");
			this.getView().updateControlMetadata("imageap1", imageMap1);
			imageMap2.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_dev_TC.png");
			this.getView().updateControlMetadata("imageap2", imageMap2);
			imageMap3.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_MonitoringManagement_TC.png");
			this.getView().updateControlMetadata("imageap3", imageMap3);
			imageMap31.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_EnterpriseModeling_TC.png");
			this.getView().updateControlMetadata("imageap31", imageMap31);
			imageMap32.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_PublicSettings_TC.png");
			this.getView().updateControlMetadata("imageap32", imageMap32);
		} else {
			imageMap.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_sys_EN.png");
			this.getView().updateControlMetadata("imageap", imageMap);
			imageMap1.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_base_EN.png");
			this.getView().updateControlMetadata("imageap1", imageMap1);
			imageMap2.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_dev_EN.png");
			this.getView().updateControlMetadata("imageap2", imageMap2);
			imageMap3.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_MonitoringManagement_EN.png");
			this.getView().updateControlMetadata("imageap3", imageMap3);
			imageMap31.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_EnterpriseModeling_EN.png");
			this.getView().updateControlMetadata("imageap31", imageMap31);
			imageMap32.put(IMAGE_KEY, "/images/pc/other/base_6.0x_sysnotice_PublicSettings_EN.png");
			this.getView().updateControlMetadata("imageap32", imageMap32);
		}

	}
}
