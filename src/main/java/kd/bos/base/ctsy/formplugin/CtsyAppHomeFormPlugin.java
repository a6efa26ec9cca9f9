/*
 * Counts the tenant records when the home page initializes and writes the total, enabled and
 * disabled counts into three labels.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.Map;

import kd.bos.base.ctsy.common.CTSYParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: CTSP 首页的控制逻辑
 */
public class CtsyAppHomeFormPlugin extends AbstractFormPlugin {

	private static final String AMOUT = "amout";

	private static final String ENABLE_NUM = "enablenum";

	private static final String DIS_ENABLE_NUM = "disenablenum";

	/**
	 * 初始化一些值
	 */
	@Override
	public void initialize() {
		int totalNum = 0;

		int enableNum = 0;

		int disEnableNum = 0;
		// An empty filter array applies no condition, so every tenant is loaded with only its id,
		// number and enable fields.
		Map<Object, DynamicObject> tenantMapResult = BusinessDataServiceHelper.loadFromCache(CTSYParam.CTSY_TENANT, "id,number,enable", new QFilter[]{});
		// With no tenants the method returns early, and the labels keep whatever text the form
		// defines.
		if(CollectionUtils.isEmpty(tenantMapResult)){
			return;
		}
		totalNum = tenantMapResult.size();
		for (Map.Entry<Object, DynamicObject> entry : tenantMapResult.entrySet()) {
			DynamicObject data = entry.getValue();
			String enableStatus = data.getString("enable");
			// Only the strings "1" and "0" are counted. A tenant with any other or null status
			// adds to the total only, so statuses "1", "0" and null show totals 3, 1 and 1.
			if("1".equals(enableStatus)){
				enableNum++;
			}else if("0".equals(enableStatus)){
				disEnableNum++;
			}
		}

		Label labelTotalNum = this.getControl(AMOUT);
		labelTotalNum.setText(String.valueOf(totalNum));

		Label labelEnableNum = this.getControl(ENABLE_NUM);
		labelEnableNum.setText(String.valueOf(enableNum));

		Label labelDisEnableNum = this.getControl(DIS_ENABLE_NUM);
		labelDisEnableNum.setText(String.valueOf(disEnableNum));

	}

}
