/*
 * Before the save transaction, each scheme object in the batch of the bos_user group may get a
 * department long-number parameter, and the operation is cancelled when a scheme has no target
 * tenants or no integration scheme. After the transaction, each target tenant is loaded and gets
 * an event trigger of entity isc_data_copy_trigger that is created or reused, filled from the
 * scheme, saved and enabled. The tenant's scheduled (auto) trigger is then saved or disabled
 * according to schedule_switch. A reused trigger is disabled before editing and enabled again
 * after the save, including a failed one. New trigger ids are recorded through
 * CtsyUtils.saveTrigger under scheme, tenant, integration scheme and trigger type, and any failure
 * throws KDBizException, ending the loop over tenants.
 */
package kd.bos.base.ctsy.opplugin;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 分发方案的保存绑定这个插件，保存完之后，会在“数据中心-同步作业-任务触发器配置”处生成一个 数据同步触发器
 */
public class CtsyDistributSchemeSavePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Field keys are shared by the scheme, tenant and trigger objects, while TRIGGER_TYPE_AUTO and
	 * TRIGGER_TYPE_EVENT also key the stored mappings in findTriggerId and saveTrigger.
	 */
	private static final String ISC_LINK_ID = "isclinkid";
	private static final String ISC_DATA_ID = "iscdataid";
	private static final String INTERVAL = "interval";
	private static final String SCHEDULE = "schedule";
	private static final String TRACE_ALL = "trace_all";
	private static final String TRIGGER_TYPE_AUTO = "auto";
	private static final String TRIGGER_TYPE_EVENT = "event";
	private static final String VALIDATED_TIME = "validated_time";
	private static final String EXPIRED_TIME = "expired_time";
	/**
	 * Serves both as the operation key matched on the scheme and as the operation run on each
	 * trigger.
	 */
	private static final String SAVE = "save";
	private static final String SCHEDULE_SWITCH = "schedule_switch";
	private static final String NEW_TARGET_SYSTEM = "new_target_system";
	/**
	 * Operation keys passed to CtsyUtils.triggerOperate to switch a trigger off around an edit and
	 * on again afterwards.
	 */
	private static final String ENABLE_TRIGGER = "enableTrigger";
	private static final String DISABLE_TRIGGER = "disableTrigger";
	private static final String BOS_USER = "bos_user";
	private static final String PARAMS_ENTRY_ENTITY = "params_entryentity";
	private static final String PARAMS_NAME = "params_name";
	/**
	 * The params_name value of the long-number parameter, matched by both setParamIfIsBosUser and
	 * setIscParam.
	 */
	private static final String FILTER_LONGNUMBER_BOS_USER = "filter_for_longNumber";

	/**
	 * Only checks and adjusts the schemes; triggers are written in
	 * afterExecuteOperationTransaction.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		DynamicObject[] objs = args.getDataEntities();
		if (objs == null) {
			return;
		}
		String operationKey = args.getOperationKey();

		// The match is case-insensitive, and any other operation key leaves the objects untouched.
		if (SAVE.equalsIgnoreCase(operationKey)) {
			for (DynamicObject distObject : args.getDataEntities()) {
				if (null == distObject) {
					continue;
				}
				setParamIfIsBosUser(distObject);
				
				// A cancel sets args for the whole operation, but the loop still goes on to the
				// remaining objects.
				checkIscDataTrigger(distObject, args);
				
			}
		}
	}


	/**
	 * 用下游已存在触发器的参数重建分发单据的参数分录，用户的长编码参数保留分发单据中的值
	 * @param distObject 分发单据
	 * @param iscTrigger 下游已存在的触发器
	 */
	private void setIscParam(DynamicObject distObject, DynamicObject iscTrigger) {

		DynamicObjectCollection paramDoc = distObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);

		// 下游不存在触发器时，什么也不需要修改
		if (null == iscTrigger) {
			return;
		}

		DynamicObjectCollection iscDoc = iscTrigger.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);

		//若之前没有设置用户参数，也没有设置过用户长编码，则什么都不需要修改
		if (iscDoc.isEmpty() && paramDoc.isEmpty()){
			return;
		}

		DynamicObject group = distObject.getDynamicObject("group");
		String entityId = group.getString("number");

		DynamicObject userLongNumberEntry = null;

		// Only user schemes keep their own long-number entry. Example: scheme entries
		// [filter_for_longNumber=A, x] and trigger entries [filter_for_longNumber=B, y] give
		// [filter_for_longNumber=A, y] for bos_user, but just [y] for any other group.
		if(BOS_USER.equals(entityId)) {

			// 获取用户的长编码字段值
			for (DynamicObject paramEntry : paramDoc) {
				// There is no break, so when several entries share the name, the last one is kept.
				if ((FILTER_LONGNUMBER_BOS_USER).equals(paramEntry.get(PARAMS_NAME))) {
					userLongNumberEntry = paramEntry;
				}
			}
		}

		//将分录的数据清空，避免后面重复添加
		paramDoc.clear();

		//先保存用户长编码字段
		if (null != userLongNumberEntry){
			// The kept entry was taken out before the clear and goes back in first.
			paramDoc.add(userLongNumberEntry);
		}

		//保存之前设置的非用户长编码字段
		if (!iscDoc.isEmpty()) {
			for (DynamicObject iscEntry : iscDoc) {
				// 需要避免重复添加用户长编码字段
				if (!(FILTER_LONGNUMBER_BOS_USER).equals(iscEntry.get(PARAMS_NAME))){
					paramDoc.add(iscEntry);
				}
			}
		}
	}

	/**
	 * 用户分发单据的过滤条件中设置了部门分录长编码，且参数分录为空时，自动在参数分录中添加长编码参数
	 * @param distObject 分发单据
	 */
	private void setParamIfIsBosUser(DynamicObject distObject) {
		DynamicObject group = distObject.getDynamicObject("group");
		// With no group, no parameter is added.
		if (null == group) {
			return;
		}
		// 若单据不为用户，则直接返回
		String entityId = group.getString("number");
		if (!BOS_USER.equals(entityId)) {
			return;
		}

		// 从过滤条件中取部门分录长编码
		DynamicObjectCollection filterDoc = distObject.getDynamicObjectCollection("filter_entries");
		// Picks any filter row on the department long-number column, or an empty string when there
		// is none; with several matching rows, findAny fixes no choice between them.
		String longNumber = filterDoc.stream()
		        .filter(filterObj -> "entryentity.orgstructure.longnumber".equals(filterObj.getString("filter_column")))
		        .findAny().map(filterObj -> filterObj.getString("filter_value_fixed")).orElse("");
		DynamicObjectCollection paramDoc = distObject.getDynamicObjectCollection(PARAMS_ENTRY_ENTITY);

		// 用户参数若不为空，以管理员在参数明细中设置的为准，不再自动添加
		if (StringUtils.isNotEmpty(longNumber) && paramDoc.isEmpty()) {
			paramDoc.addNew();
			// addNew appends to an empty collection, so index 0 is the new row.
			DynamicObject param = paramDoc.get(0);
			param.set(PARAMS_NAME, FILTER_LONGNUMBER_BOS_USER);
			param.set("params_label", ResManager.loadKDString("部门分录长编码", "CtsyDistributSchemeSavePlugin_4",
			        "bos-base-formplugin", new Object[0]));
			param.set("params_data_type", "string");
			param.set("params_value", longNumber);
		}

	}

	/**
	 * Gives a localized cancel for the first failing check; the early return means an empty tenant
	 * list hides a missing integration scheme.
	 */
	private void checkIscDataTrigger(DynamicObject distObject, BeforeOperationArgs args) {
		List<DynamicObject> tenantList = CtsyUtils.findTenants(distObject);
		if (CollectionUtils.isEmpty(tenantList)){
			args.setCancel(true);
			args.setCancelMessage(ResManager.loadKDString("分发方案的目标租户为空。",
					"CtsyDistributSchemeSavePlugin_0", "bos-base-formplugin", new Object[0]));
			return;
		}
		
		DynamicObject iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
		if (null == iscObject) {
			args.setCancel(true);
			args.setCancelMessage(ResManager.loadKDString("数据集成方案异常。",
					"CtsyDistributSchemeSavePlugin_1", "bos-base-formplugin", new Object[0]));
		}

	}
	
	/**
	 * Creates or updates the event trigger for one tenant, then handles that tenant's scheduled
	 * trigger. Throws KDBizException when the tenant's link or data source, or the integration
	 * scheme, is missing, or when a trigger fails to save.
	 */
	private void updateIscDataTrigger(DynamicObject distObject, DynamicObject tenantObject) {
		// This blank trigger is used only when no existing trigger is found below.
		DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_data_copy_trigger");
		DynamicObject triggerObj = new DynamicObject(dataEntityType);
		DynamicObject iscObject;

		String iscLinkId = tenantObject.getString(ISC_LINK_ID);
		if(StringUtils.isEmpty(iscLinkId)) {
			throw new KDBizException(ResManager.loadKDString("租户连接数据源不存在。","CtsyDistributSchemeSavePlugin_2",
					"bos-base-formplugin", new Object[0]));
		}
		
		// The link id is stored as text, and Long.valueOf throws NumberFormatException on
		// non-numeric text.
		DynamicObject sourceObject = CtsyUtils.findLinkSource(Long.valueOf(iscLinkId));
		if (null == sourceObject) {
			throw new KDBizException(ResManager.loadKDString("租户连接数据源异常。","CtsyDistributSchemeSavePlugin_3",
					"bos-base-formplugin", new Object[0]));
		}

		// It is checked again because this runs after the transaction and throws instead of
		// cancelling.
		iscObject = (DynamicObject) distObject.get(ISC_DATA_ID);
		if (null == iscObject) {
			throw new KDBizException(ResManager.loadKDString("数据集成方案异常。","CtsyDistributSchemeSavePlugin_1",
					"bos-base-formplugin", new Object[0]));
		}

		// A positive id means a mapping exists for scheme id, tenant id, integration scheme id and
		// the event type.
		Long triggerId = CtsyUtils.findTriggerId(distObject.getLong("id"), tenantObject.getLong("id"),
				iscObject.getLong("id"), TRIGGER_TYPE_EVENT);

		DynamicObject iscTrigger = null;
		if (triggerId > 0) {
			iscTrigger = CtsyUtils.findTrigger(triggerId);
			// A mapping can point to a trigger that no longer loads; then the blank trigger is
			// saved and iscTrigger stays null.
			if (null != iscTrigger) {
				triggerObj = iscTrigger;
				// The existing trigger is disabled before it is edited and enabled again after the
				// save, also when the save fails, as a successful save leaves it.
				CtsyUtils.triggerOperate(triggerObj, DISABLE_TRIGGER);
			}
		}

		triggerObj.set("trigger_type", TRIGGER_TYPE_EVENT);
		triggerObj.set("data_copy", iscObject);
		// Number and name are kept from a reused trigger and generated only when blank.
		if (StringUtils.isEmpty(triggerObj.getString("number"))) {
			triggerObj.set("number", CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_EVENT));
		}
		if (StringUtils.isEmpty(triggerObj.getString("name"))) {
			triggerObj.set("name", CtsyUtils.getTriggerName(distObject, tenantObject, TRIGGER_TYPE_EVENT));
		}
		triggerObj.set(TRACE_ALL, distObject.getString(TRACE_ALL));
		triggerObj.set("events", "save,audit,saveandnew");
		triggerObj.set("status", "C"); // 保存状态
		triggerObj.set("enable", "1"); // 生效状态
		// The creator is reset to the current user on every save, reused triggers too.
		triggerObj.set("creator",
				BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), BOS_USER));
		triggerObj.set(NEW_TARGET_SYSTEM, sourceObject);

		CtsyUtils.setFilters(distObject, triggerObj);

		// 已保存过的单据，用下游触发器的参数重建参数分录
		if (distObject.getDataEntityState().getFromDatabase()) {
			setIscParam(distObject, iscTrigger);
		}
		CtsyUtils.saveParams(distObject, triggerObj);

		// Runs the trigger entity's own save with default options, and the outcome comes back in
		// OperationResult rather than as an exception.
		OperationResult operationResult = OperationServiceHelper.executeOperate(SAVE, "isc_data_copy_trigger",
				new DynamicObject[] { triggerObj }, OperateOption.create());
		if (operationResult.isSuccess()) {
			// A success with no ids records no mapping and enables nothing.
			if (!operationResult.getSuccessPkIds().isEmpty()) {
				// One object was saved, so the first id is its key.
				Long savedISCTriggerId = Long.valueOf(operationResult.getSuccessPkIds().get(0).toString());
				// The scheme–tenant–integration mapping is recorded when the saved trigger is not the
				// one found before: none was found, or it has been deleted. A reused trigger has one.
				if (!triggerId.equals(savedISCTriggerId)){
					CtsyUtils.saveTrigger(distObject.getLong("id"), tenantObject.getLong("id"), iscObject.getLong("id"),
							TRIGGER_TYPE_EVENT, savedISCTriggerId);
				}

				// It is reloaded by id so the enable operation works on the saved state.
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(savedISCTriggerId,
						"isc_data_copy_trigger");
				CtsyUtils.triggerOperate(trigger, ENABLE_TRIGGER);
			}
		} else {
			// Only a reused trigger was disabled, so only it is enabled again before the error is
			// raised.
			if (null != iscTrigger) {
				CtsyUtils.triggerOperate(iscTrigger, ENABLE_TRIGGER);
			}
			throw new KDBizException(operationResult.getMessage());
		}

		// 1.1 当前单据定时启动打开
		if (distObject.getBoolean(SCHEDULE_SWITCH)) {
			this.updateAutoTrigger(distObject, tenantObject, iscObject, sourceObject);
		} else { // 1.2 当前单据定时启动关闭
			// When scheduling is off, the auto trigger is disabled, not deleted, and its mapping
			// stays, so switching back on reuses it.
			triggerId = CtsyUtils.findTriggerId(distObject.getLong("id"), tenantObject.getLong("id"),
					iscObject.getLong("id"), TRIGGER_TYPE_AUTO);
			if (triggerId > 0) {
				DynamicObject trigger = CtsyUtils.findTrigger(triggerId);
				if (trigger != null) {
					CtsyUtils.triggerOperate(trigger, DISABLE_TRIGGER);
				}
			}
		}
	}

	/**
	 * Mirrors the event-trigger steps for the auto type, adding interval, schedule and validity
	 * times, but it never calls setIscParam and takes whatever entries the scheme holds at that
	 * point.
	 */
	private void updateAutoTrigger(DynamicObject distObject, DynamicObject tenantObject, DynamicObject iscObject,
			DynamicObject sourceObject) {
		// 1.1.1 当前单据定时启动打开 查询当前单据关联的定时启动触发器是否存在
		DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("isc_data_copy_trigger");
		DynamicObject triggerObj = new DynamicObject(dataEntityType);
		Long triggerId = CtsyUtils.findTriggerId(distObject.getLong("id"), tenantObject.getLong("id"),
				iscObject.getLong("id"), TRIGGER_TYPE_AUTO);
		if (triggerId > 0) { // 1.1.1.1 存在，则修改原触发器
			DynamicObject trigger = CtsyUtils.findTrigger(triggerId);
			if (null != trigger) {
				triggerObj = trigger;
				CtsyUtils.triggerOperate(triggerObj, DISABLE_TRIGGER);
			}
		}

		triggerObj.set("trigger_type", TRIGGER_TYPE_AUTO);
		triggerObj.set("data_copy", iscObject);
		if (StringUtils.isEmpty(triggerObj.getString("number"))) {
			triggerObj.set("number", CtsyUtils.getTriggerNumber(distObject, tenantObject, TRIGGER_TYPE_AUTO));
		}
		if (StringUtils.isEmpty(triggerObj.getString("name"))) {
			triggerObj.set("name", CtsyUtils.getTriggerName(distObject, tenantObject, TRIGGER_TYPE_AUTO));
		}
		triggerObj.set(TRACE_ALL, distObject.getString(TRACE_ALL));
		triggerObj.set(INTERVAL, distObject.getString(INTERVAL));
		triggerObj.set(SCHEDULE, distObject.getString(SCHEDULE));
		// A Timestamp is turned into a java.util.Date with the same milliseconds; any other value
		// is set as the scheme's getString result.
		if (distObject.get(VALIDATED_TIME) instanceof Timestamp) {
			Timestamp timestamp = (Timestamp) distObject.get(VALIDATED_TIME);
			Date date = new Date(timestamp.getTime());
			triggerObj.set(VALIDATED_TIME, date);
		} else {
			triggerObj.set(VALIDATED_TIME, distObject.getString(VALIDATED_TIME));
		}
		if (distObject.get(EXPIRED_TIME) instanceof Timestamp) {
			Timestamp timestamp = (Timestamp) distObject.get(EXPIRED_TIME);
			Date date = new Date(timestamp.getTime());
			triggerObj.set(EXPIRED_TIME, date);
		} else {
			triggerObj.set(EXPIRED_TIME, distObject.getString(EXPIRED_TIME));
		}
		triggerObj.set("status", "C"); // 保存状态
		triggerObj.set("enable", "1"); // 生效状态
		triggerObj.set("creator",
				BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), BOS_USER));
		triggerObj.set(NEW_TARGET_SYSTEM, sourceObject);

		CtsyUtils.setFilters(distObject, triggerObj);

		CtsyUtils.saveParams(distObject, triggerObj);

		OperationResult operationResult = OperationServiceHelper.executeOperate(SAVE, "isc_data_copy_trigger",
				new DynamicObject[] { triggerObj }, OperateOption.create());
		if (operationResult.isSuccess()) {
			if(!operationResult.getSuccessPkIds().isEmpty()) {
				Long savedTriggerId = Long.valueOf(operationResult.getSuccessPkIds().get(0).toString());
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(savedTriggerId,
						"isc_data_copy_trigger");
				// As for the event trigger, a deleted trigger's mapping records the new one.
				if (!triggerId.equals(savedTriggerId)){
					CtsyUtils.saveTrigger(distObject.getLong("id"), tenantObject.getLong("id"), iscObject.getLong("id"),
							TRIGGER_TYPE_AUTO, savedTriggerId);
				}
				CtsyUtils.triggerOperate(trigger, ENABLE_TRIGGER);
			}
		} else {
			// Only a trigger loaded from the database was disabled earlier, so only such a trigger
			// is enabled again.
			if (triggerObj.getDataEntityState().getFromDatabase()) {
				CtsyUtils.triggerOperate(triggerObj, ENABLE_TRIGGER);
			}
			throw new KDBizException(operationResult.getMessage());
		}
	}
	
	/**
	 * For each saved scheme, loads its tenants as ctsy_tenant and updates triggers tenant by
	 * tenant.
	 */
	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args){
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        if (objs == null) {
            return;
        }
        String operationKey = args.getOperationKey();

        if (SAVE.equalsIgnoreCase(operationKey)) {
        	for (DynamicObject distObject : args.getDataEntities()) {
        		if (null == distObject) {
				    continue;	
				}
        		
        		 List<DynamicObject> tenantList = CtsyUtils.findTenants(distObject);
   			  	  // Null tenants are dropped, and the ids become an Object array of Long for the
   			  	  // load call.
   			  	  Object[] tenantIds = tenantList.stream()
   					      .filter(Objects::nonNull)
   					      .map(tenant -> tenant.getLong("id"))
   					      .toArray();
        		  DynamicObject[] tenantArr = BusinessDataServiceHelper.load(tenantIds,
   					 		EntityMetadataCache.getDataEntityType("ctsy_tenant"));
    			// With no loaded tenants, the scheme is skipped silently, unlike the cancel given
    			// before the transaction.
    			if(null==tenantArr || 0==tenantArr.length) {
    				continue;
    			}
    			for (DynamicObject tenantObject : tenantArr){
    			    this.updateIscDataTrigger(distObject, tenantObject);
        		}
        	}
        }
    }
}
