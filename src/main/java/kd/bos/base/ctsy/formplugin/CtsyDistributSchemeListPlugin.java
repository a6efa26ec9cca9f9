/*
 * Checks and carries out the toolbar actions of a distribution scheme list, cancelling the click
 * with a message when a check fails. New and copy need a focused group node that names an existing
 * ctsy_domain record. Execute needs every selected scheme enabled. It then builds or refreshes a
 * manual trigger for each target tenant through checkIscDataTrigger, findIscDataTrigger and
 * updateIscDataTrigger, in that order, restarts it and starts the data copy service. Show
 * executions opens the execution list filtered by the schemes' integration scheme ids. Delete,
 * disable and enable switch the triggers already linked to each scheme and tenant.
 */
package kd.bos.base.ctsy.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 云基础分发方案列表
 */
public class CtsyDistributSchemeListPlugin extends AbstractListPlugin {

	/**
	 * Toolbar item keys, compared against the clicked key after it is lower-cased.
	 */
	private static final String TBLNEW = "tblnew";

	private static final String TBLCOPY = "tblcopy";

	private static final String TBLDEL = "tbldel";

	private static final String TBLDISABLE = "tbldisable";

	private static final String TBLENABLE = "tblenable";

	private static final String CTSY_DOMAIN = "ctsy_domain";

	private static final String EXECUTE = "execute";

	private static final String SHOW_EXECUTIONS = "show_executions";

	private static final String BILL_LIST_AP = "billlistap";

	/**
	 * Field of a scheme that holds its integration scheme object; a null value means none is
	 * linked.
	 */
	private static final String ISC_DATA_ID = "iscdataid";

	private static final String ISC_LINK_ID = "isclinkid";

	/**
	 * Trigger type used to look up, save and link the trigger, and to generate its number and
	 * name.
	 */
	private static final String MANUAL = "manual";

	private static final String TEXT = "text";

	private static final String TRACE_ALL = "trace_all";
	/**
	 * Operation names passed to CtsyUtils.triggerOperate.
	 */
	private static final String ENABLE_TRIGGER = "enableTrigger";

	private static final String DISABLE_TRIGGER = "disableTrigger";

	private static final String NEW_TARGET_SYSTEM = "new_target_system";

	private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
	
	private static final String GROUP = "group";

	/**
	 * Option variable set to "true" on the trigger save in updateIscDataTrigger.
	 */
	private static final String IS_HAS_RIGHT = "ishasright";

	private static final String IS_HAS_RIGHT_TRUE = "true";
    private static final String SAVE = "save";

	/**
	 * Hides the list's standard new, edit and delete buttons.
	 */
	public void initialize() {
		getView().setVisible(false, "btnnew","btnedit","btndel");
	}

	/**
	 * Setting cancel on the event keeps the item from going on, so each failed check shows a
	 * message, cancels and returns.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// These items act on the selected rows and so need at least one selection.
		Set<String> itemKeys = new HashSet<>(Arrays.asList(EXECUTE, SHOW_EXECUTIONS, TBLDEL, TBLDISABLE, TBLENABLE));
		if (itemKeys.contains(itemKey) && rows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"CtsyDistributSchemeListPlugin_0", "bos-base-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		// Stays empty for items outside itemKeys; only the branches for those items read it.
		Map<Object, DynamicObject> schemeMap = new HashMap<>(4);
		if (itemKeys.contains(itemKey) && !rows.isEmpty()) {
			schemeMap = BusinessDataServiceHelper.loadFromCache(rows.getPrimaryKeyValues(),
					"ctsy_distribut_scheme");
			// A map smaller than the selection means some selected keys found no record; for
			// example, 3 selected keys with 2 loaded schemes cancel the click.
			if (schemeMap.size() != rows.getPrimaryKeyValues().length) {
				this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。",
						"CtsyDistributSchemeListPlugin_1", "bos-base-formplugin", new Object[] {}));
				evt.setCancel(true);
				return;
			}
		}
		// Lower-casing the key lets an item key in any letter case match the constants.
		if (TBLNEW.equals(itemKey.toLowerCase(Locale.ENGLISH))
				|| TBLCOPY.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			TreeView treeView = this.getView().getControl("treeview");
			Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
			// With no focused node, or with the root node whose text is the localized "all" label,
			// there is no concrete group to create the scheme in.
			if (CollectionUtils.isEmpty(focusNode) || focusNode.get(TEXT)
					.equals(ResManager.loadKDString("全部", "CtsyDistributSchemeListPlugin_2",
							"bos-base-formplugin", new Object[] {}))) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择主数据分组。",
						"CtsyDistributSchemeListPlugin_3", "bos-base-formplugin", new Object[] {}));
				evt.setCancel(true);
				return;
			}

			// A node without an id keeps 0 and goes to the same lookup; the click is cancelled
			// only when no ctsy_domain record loads.
			Long groupId = 0L;
			if (focusNode.get("id") != null) {
				groupId = Long.parseLong(focusNode.get("id").toString());
			}
			DynamicObject baseDataDyn = BusinessDataServiceHelper.loadSingleFromCache(groupId, CTSY_DOMAIN);
			if (baseDataDyn == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("主数据分组已不存在，请刷新重试。",
						"CtsyDistributSchemeListPlugin_4", "bos-base-formplugin", new Object[] {}));
				evt.setCancel(true);
			}
		} else if (EXECUTE.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			// All enable checks finish before any trigger is touched, so one disabled scheme in
			// the selection stops the run before anything changes.
			for (Map.Entry<Object, DynamicObject> entry : schemeMap.entrySet()) {
				DynamicObject distObject = entry.getValue();
				if (!distObject.getBoolean("enable")) {
					this.getView().showTipNotification(ResManager.loadKDString("分发方案未启用。",
							"CtsyDistributSchemeListPlugin_5", "bos-base-formplugin", new Object[] {}));
					evt.setCancel(true);
					return;
				}
			}
			// The loop goes on to later schemes even after an earlier one cancelled the event;
			// only the success message depends on the final cancel state.
			for (Map.Entry<Object, DynamicObject> entry : schemeMap.entrySet()) {
				DynamicObject distObject = entry.getValue();
				checkIscDataTrigger(distObject, evt);
			}
			// A cancelled event has already shown its error, so success is reported only without one.
			if (!evt.isCancel()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("分发方案执行成功，点击查看执行结果日志。",
						"CtsyDistributSchemeListPlugin_6", "bos-base-formplugin", new Object[] {}));
			}
		} else if (SHOW_EXECUTIONS.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			List<Long> iscIds = new ArrayList<>(schemeMap.size());
			for (Map.Entry<Object, DynamicObject> entry : schemeMap.entrySet()) {
				DynamicObject distObject = entry.getValue();
				DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
				// A scheme without an integration scheme has no executions; its 0 matches none.
				iscIds.add(null == iscObject ? 0L : iscObject.getLong("id"));
			}
			// Opens the execution list in a new main tab.
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId("isc_data_copy_execution");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			if (null == listFilterParameter) {
				listFilterParameter = new ListFilterParameter();
				showParameter.setListFilterParameter(listFilterParameter);
			}
			
			// Matches executions whose data_copy_schama field is one of the collected ids.
			if (!CollectionUtils.isEmpty(iscIds)) {
				listFilterParameter
						.setFilter(new QFilter("data_copy_schama", "in", iscIds.toArray()));
			}
			showParameter.setListFilterParameter(listFilterParameter);
			this.getView().showForm(showParameter);
		} else if (TBLDEL.equals(itemKey.toLowerCase(Locale.ENGLISH))
				|| TBLDISABLE.equals(itemKey.toLowerCase(Locale.ENGLISH))
				|| TBLENABLE.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
			for (Map.Entry<Object, DynamicObject> entry : schemeMap.entrySet()) {
				DynamicObject distObject = entry.getValue();
				DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
				if (null == iscObject) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据集成方案异常。",
							"CtsyDistributSchemeListPlugin_7", "bos-base-formplugin", new Object[] {}));
					evt.setCancel(true);
					return;
				}
				// The target tenants come from CtsyUtils.findTenantIds; an empty result cancels
				// the click.
				List<Long> tenantIds = CtsyUtils.findTenantIds(distObject);
				if (CollectionUtils.isEmpty(tenantIds)) {
					this.getView().showErrorNotification(ResManager.loadKDString("分发方案的目标租户为空。",
							"CtsyDistributSchemeListPlugin_8", "bos-base-formplugin", new Object[] {}));
					evt.setCancel(true);
					return;
				}
				// Null ids and ids without a tenant record are skipped. A missing link id or data
				// source cancels the click, but triggers of tenants handled before it have already
				// been switched.
				for (Long tenantId : tenantIds) {
					if (null == tenantId) {
						continue;
					}
					DynamicObject tenantObject = BusinessDataServiceHelper.loadSingleFromCache(tenantId,
							EntityMetadataCache.getDataEntityType("ctsy_tenant"));
					if (tenantObject == null) {
						continue;
					}
					String iscLinkId = tenantObject.getString(ISC_LINK_ID);
					if (StringUtils.isEmpty(iscLinkId)) {
						this.getView().showErrorNotification(ResManager.loadKDString("租户连接数据源ID不存在。",
								"CtsyDistributSchemeListPlugin_9", "bos-base-formplugin", new Object[] {}));
						evt.setCancel(true);
						return;
					}
					DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
					if (sourceObject == null) {

						this.getView().showErrorNotification(ResManager.loadKDString("租户连接数据源不存在。",
								"CtsyDistributSchemeListPlugin_10", "bos-base-formplugin", new Object[] {}));
						evt.setCancel(true);
						return;
					}

					// Triggers are found by scheme id, tenant id and integration scheme id; a
					// tenant without any is skipped.
					List<DynamicObject> triggerList = CtsyUtils.findTriggers(distObject.getLong("id"),
							tenantObject.getLong("id"), iscObject.getLong("id"));
					if (CollectionUtils.isEmpty(triggerList)) {
						continue;
					}
					for (DynamicObject triggerObject : triggerList) {
						// Delete disables the linked triggers, the same as disable, while the
						// click itself has not yet been carried out.
						if (TBLDEL.equals(itemKey.toLowerCase(Locale.ENGLISH))
								|| TBLDISABLE.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
							CtsyUtils.triggerOperate(triggerObject.getDynamicObject("triggerid"), DISABLE_TRIGGER);
						} else if (TBLENABLE.equals(itemKey.toLowerCase(Locale.ENGLISH))) {
							CtsyUtils.triggerOperate(triggerObject.getDynamicObject("triggerid"), ENABLE_TRIGGER);
						}
					}
				}
			}
		}
	}

	/**
	 * For each target tenant with a record, gets a saved manual trigger, restarts it and starts
	 * the data copy with the trigger's parameters. A failure cancels the event and returns, so
	 * tenants earlier in the list have already been started.
	 */
	private void checkIscDataTrigger(DynamicObject distObject, BeforeItemClickEvent evt) {
		List<Long> tenantIds = CtsyUtils.findTenantIds(distObject);
		if (CollectionUtils.isEmpty(tenantIds)) {
			this.getView().showErrorNotification(ResManager.loadKDString("分发方案的目标租户为空。",
					"CtsyDistributSchemeListPlugin_8", "bos-base-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
		if (iscObject == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("分发方案的集成方案异常。",
					"CtsyDistributSchemeListPlugin_11", "bos-base-formplugin", new Object[] {}));
			evt.setCancel(true);
			return;
		}
		for (Long tenantId : tenantIds) {
			if (tenantId == null) {
				continue;
			}
			DynamicObject tenantObject = BusinessDataServiceHelper.loadSingleFromCache(tenantId,
					EntityMetadataCache.getDataEntityType("ctsy_tenant"));
			if (tenantObject == null) {
				continue;
			}
			//如果不存在就新建，如果存在就更新
			DynamicObject triggerObject = findIscDataTrigger(distObject, tenantObject);
			// updateIscDataTrigger returns null when the save fails or reports no saved key.
			if (null == triggerObject) {
				this.getView().showErrorNotification(ResManager.loadKDString("创建启动方案失败。",
						"CtsyDistributSchemeListPlugin_12", "bos-base-formplugin", new Object[] {}));
				evt.setCancel(true);
				return;
			}
			// Disabling before enabling restarts a trigger that was already enabled.
			CtsyUtils.triggerOperate(triggerObject, DISABLE_TRIGGER);
			CtsyUtils.triggerOperate(triggerObject, ENABLE_TRIGGER);
			DynamicObjectCollection paramsEntry = triggerObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);
			// Parameter entries become a name-to-value map; when a name appears twice, the later
			// entry's value wins.
			Map<String, String> paramMap = new HashMap<>(paramsEntry.size());
			if (!paramsEntry.isEmpty()) {
				for (DynamicObject paramEntry : paramsEntry) {
					paramMap.put(paramEntry.getString("params_name"), paramEntry.getString("params_value"));
				}
			}

			// Calls start on ISCDataCopyService of the isc app with the trigger number, the
			// parameter map and null.
			DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "start",
					new Object[] { triggerObject.getString("number"), paramMap, null });
		}
	}

	/**
	 * Checks the scheme's integration scheme, the tenant's link id and the data source it points
	 * to, throwing KDBizException rather than returning null. It then hands the source id on as
	 * the trigger's target system.
	 */
	private DynamicObject findIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject) {
		DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
		if (null == iscObject) {
			throw new KDBizException(ResManager.loadKDString("数据集成方案异常。",
					"CtsyDistributSchemeListPlugin_7", "bos-base-formplugin", new Object[] {}));
		}
		String iscLinkId = tenantObject.getString(ISC_LINK_ID);
		if (StringUtils.isEmpty(iscLinkId)) {
			throw new KDBizException(ResManager.loadKDString("租户连接数据源不存在。",
					"CtsyDistributSchemeListPlugin_10", "bos-base-formplugin", new Object[] {}));
		}
		DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
		if (sourceObject == null) {
			throw new KDBizException(ResManager.loadKDString("租户连接数据源异常。",
					"CtsyDistributSchemeListPlugin_13", "bos-base-formplugin", new Object[] {}));
		}

		return updateIscDataTrigger(distObject, tenantObject, sourceObject.getLong("id"));
	}

	/**
	 * Reuses the manual trigger recorded for this scheme, tenant and integration scheme, or starts
	 * a new one. It fills in the trigger's fields, saves it and enables the saved copy, and links
	 * it when its id differs from the recorded one. The result is null when the save fails.
	 */
	private DynamicObject updateIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject,
			Long sourceId) {
		DynamicObjectType dataEntityType = EntityMetadataCache
				.getDataEntityType("isc_data_copy_trigger");
		// A new unsaved trigger, kept when no recorded trigger can be loaded.
		DynamicObject triggerObj = new DynamicObject(dataEntityType);
		DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
		if (null == iscObject) {
			throw new KDBizException(ResManager.loadKDString("数据集成方案异常。",
					"CtsyDistributSchemeListPlugin_7", "bos-base-formplugin", new Object[] {}));
		}
		Long triggerId = CtsyUtils.findTriggerId(distObject.getLong("id"), tenantObject.getLong("id"),
				iscObject.getLong("id"), MANUAL);
		// A positive id means a link is recorded. That trigger is loaded and, if it still exists,
		// disabled before it is changed.
		if (triggerId > 0) {
			DynamicObject trigger = CtsyUtils.findTrigger(triggerId);
			if (trigger != null) {
				triggerObj = trigger;
				CtsyUtils.triggerOperate(triggerObj, DISABLE_TRIGGER);
			}
		}

		triggerObj.set("trigger_type", MANUAL);
		triggerObj.set("data_copy", BusinessDataServiceHelper.loadSingle(iscObject.getLong("id"),
				"isc_data_copy"));
		// Number and name are generated only when empty, so a reused trigger keeps the number that
		// checkIscDataTrigger passes to the start service.
		if (StringUtils.isEmpty(triggerObj.getString("number"))) {
			triggerObj.set("number", CtsyUtils.getTriggerNumber(distObject, tenantObject, MANUAL));
		}
		if (StringUtils.isEmpty(triggerObj.getString("name"))) {
			triggerObj.set("name", CtsyUtils.getTriggerName(distObject, tenantObject, MANUAL));
		}
		triggerObj.set(TRACE_ALL, distObject.getString(TRACE_ALL));
		triggerObj.set("status", "C");
		triggerObj.set("enable", "1");
		// Status, enable flag and creator are set on every save, also on reused triggers, so the
		// current user becomes the creator.
		triggerObj.set("creator", RequestContext.get().getCurrUserId());
		triggerObj.set(NEW_TARGET_SYSTEM, sourceId);
		// Filters and parameters are copied from the scheme onto the trigger by CtsyUtils before
		// saving.
		CtsyUtils.setFilters(distObject, triggerObj);

		Long distributeId = distObject.getLong("id");
		CtsyUtils.setParams(distributeId, triggerObj);

		OperateOption option = OperateOption.create();
		option.setVariableValue(IS_HAS_RIGHT, IS_HAS_RIGHT_TRUE);
		OperationResult saveResult = OperationServiceHelper.executeOperate(SAVE,
				"isc_data_copy_trigger", new DynamicObject[] { triggerObj }, option);
		if (saveResult.isSuccess()) {
			if(!saveResult.getSuccessPkIds().isEmpty()) {
				// Only one object was saved, so the first success key is its id; reloading gives
				// the stored trigger to enable and return.
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(saveResult.getSuccessPkIds().get(0), "isc_data_copy_trigger");
				CtsyUtils.triggerOperate(trigger, ENABLE_TRIGGER);
				// The scheme–tenant–trigger link is recorded for a newly created trigger, also when
				// the linked one has been deleted, not for a reused one.
				if (triggerId != trigger.getLong("id")) {
					CtsyUtils.saveTrigger(distObject.getLong("id"), tenantObject.getLong("id"),
							iscObject.getLong("id"), MANUAL, trigger.getLong("id"));
				}
				return trigger;
			} 
			return null;
			
		}
		return null;
	}
}
