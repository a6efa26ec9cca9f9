/*
 * Runs the distributeconfig operation on the tenants whose ids the opener passed in the
 * distribute_id custom parameter, when the distribute button is clicked. It reports success or the
 * operation's message. Single and double row clicks are cancelled.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 云基础租户分发列表插件
 */
public class CtsyDistributeTenantListPlugin extends AbstractListPlugin {

	/**
	 * The key of the button that starts the distribution.
	 */
	private static final String BTN_DISTRIBUTE = "distribute";
	
	/**
	 * Operation key run on the loaded ctsy_tenant records.
	 */
	private static final String DISTRIBUTE_CONFIG = "distributeconfig";

	@Override
	public void registerListener(EventObject e) {
		// Without this registration click would not receive the distribute button's events.
		this.addClickListeners(new String[] { BTN_DISTRIBUTE});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button button = (Button) evt.getSource();
		
		if (BTN_DISTRIBUTE.equals(button.getKey())) {
			// An absent parameter gives an empty list and null entries are dropped. Each id goes
			// through toString, so "42" and 42 both become 42L, while a non-numeric entry throws
			// NumberFormatException.
			ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
			@SuppressWarnings("unchecked")
			List<Object> distributeIds = (List<Object>) parameter.getCustomParam("distribute_id");
			List<Long> tenantIds =  Optional.ofNullable(distributeIds)
					.orElseGet(Collections::emptyList)
					.stream().filter(Objects::nonNull)
					.map(Object::toString).map(Long::valueOf)
					.collect(Collectors.toList());
			// The query keeps only ids that still have a tenant record, and those are loaded in
			// full for the operation.
			QFilter[] filters = { new QFilter("id", "in", tenantIds) };
			DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenant", "id", filters);
			// When no tenant matches, the operation still runs, on an empty array.
			Object[] dataIds = doc.isEmpty() ? new Object[] {} : doc.stream().map( tenant -> tenant.getLong("id")).toArray();
			DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("ctsy_tenant");
			DynamicObject[] dataEntities = BusinessDataServiceHelper.load(dataIds, dataEntityType);
			OperationResult result = OperationServiceHelper.executeOperate(DISTRIBUTE_CONFIG, "ctsy_tenant",
					dataEntities, OperateOption.create());
			if (result.isSuccess()) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("分发成功。", "CtsyDistributeTenantListPlugin_0", "bos-base-formplugin", new Object[] {}));
			} else {
				this.getView().showErrorNotification(result.getMessage());
			}
			
		}
	}
	
	/**
	 * Both row click events are cancelled, so the list's default row handling does not run.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		// 取消事件
		evt.setCancel(true);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// 取消事件
		evt.setCancel(true);
	}
}
