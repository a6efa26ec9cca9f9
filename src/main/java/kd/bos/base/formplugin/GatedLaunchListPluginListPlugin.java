/*
 * Keeps the list of gated launch users, which is filled by GatedLaunchListDataProvider, and
 * refuses to open for users who are not admins. The add button opens a multi-select picker of
 * enabled users the admin can manage, and tags its close with BOS_USERTREELISTF7. closedCallBack
 * passes the picked rows to addNewUser. In one transaction it skips users that are already stored,
 * saves the rest as gated_launch_user records, and sends the full stored user id list, with the
 * account id, to LoginMCService. A failure in either step rolls the transaction back; otherwise
 * the list refreshes and a notice reports the counts.
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 灰度用户维护
 */
public class GatedLaunchListPluginListPlugin extends AbstractListPlugin {
	private static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";// 用户F7回调标识
	private static final String TREE_USERGROUP = "treeview";
	private static final String GATEDLAUNCH_LIST = "billlistap";// 灰度用户列表
	private static final String PGCACHE_FILTER = "pgCache_initFilter";// 用户过滤条件缓存
	private static final String CACHEVALUE_NOFILTER = "noFilter";// 不过滤标识
	private static final String BARITEM_ADD = "btn_add";// 添加用户
	private static final String BARITEM_DELETE = "btn_delete";// 删除用户
	private static final String CALLBACKID_DEL = "delete_comfirm";// 删除用户

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// List rows come from GatedLaunchListDataProvider instead of the default provider.
		args.setListDataProvider(new GatedLaunchListDataProvider());
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The context user id is a string, so it is parsed to long; a non-numeric value would
		// throw NumberFormatException. Cancelling here stops the form from opening and shows the
		// localized message instead.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
		if (!isAdmin) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。",
					"GatedLaunchListPluginListPlugin_0", "bos-base-formplugin", new Object[0]));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	    String itemkey = evt.getItemKey();
		BillList billList = getView().getControl(GATEDLAUNCH_LIST);
		billList.getSelectedRows();
		// Lowercasing with a fixed English locale keeps the match against "btn_add" independent of
		// the server locale. Only the add key is handled; every other key falls through to
		// default.
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
		case BARITEM_ADD:
			// 添加用户，判断当前用户是否是管理员
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			// Admin status is checked again at click time, so on this path isAdmin passed on is
			// always true.
			boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
			if (isAdmin) {
				showUserF7TreeList(isAdmin);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前用户无权添加用户", "GatedLaunchListPluginListPlugin_1", "bos-base-formplugin", new Object[0]));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 用户F7列表
	 *
	 * @param isAdmin
	 */
	private void showUserF7TreeList(boolean isAdmin) {
		// The second argument asks for a multi-select picker, so closedCallBack can receive
		// several rows.
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
		long userId = Long.parseLong(RequestContext.get().getUserId());
		
		// Every filter in this list becomes a range filter of the picker; the first limits it to
		// enabled users.
		List<QFilter> rangeFilterList = new ArrayList<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		rangeFilterList.add(enableFilter);

		// userId是否授权用户：授权返回全部，未授权返回授权对象List
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		// 限定为管理员可管理的用户
		if (!userScopeResult.isAllUser()) {
			// 获取管理员可管理的用户
			List<Long> userIds = userScopeResult.getUserIDs();
			// When the admin does not manage all users, a second filter adds "id in" the managed
			// ids.
			rangeFilterList.add(enableFilter.and(new QFilter("id", "in", userIds)));
		}

		// F7范围和quickSearch
		lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
		// 设置外部用户类型为所有
		lsp.setCustomParam("externalUserType", "all");
		// The callback id is what closedCallBack switches on to send the picked rows to
		// addNewUser.
		lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
		getView().showForm(lsp);
	}

	/**
	 * 设置添加用户过滤条件
	 */
	private QFilter getAdminChargeUserQFilter() {
		// 用户过滤条件
		QFilter adminChargeUserQFilter = null;
		// 获取用户权限组范围
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		// 预留条件，处理特殊的管理员（虚拟用户等）
		boolean isSuperAdmin = true;
		if (isSuperAdmin) {
			// 全部用户，放入缓存
			getPageCache().put(PGCACHE_FILTER, CACHEVALUE_NOFILTER);
			// Because isSuperAdmin is set to true, the method stores the no-filter marker under
			// PGCACHE_FILTER and returns null here.
			return adminChargeUserQFilter;
		}
		// userId是否授权用户：授权返回全部，未授权返回授权对象List
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		// 限定为管理员可管理的用户
		if (!userScopeResult.isAllUser()) {
			// 获取管理员可管理的用户
			List<Long> adminChargeUsers = userScopeResult.getUserIDs();
			if (adminChargeUsers != null) {
				if (adminChargeUsers.size() == 0) {
					adminChargeUserQFilter = new QFilter("id", "in", null);
				} else {
					adminChargeUserQFilter = new QFilter("id", "in", adminChargeUsers);
				}
			} else {
				adminChargeUserQFilter = new QFilter("id", "in", null);
			}
			// 存放暂存
			getPageCache().put(PGCACHE_FILTER, adminChargeUserQFilter.toSerializedString());
		} else {
			// 全部用户，放入缓存
			getPageCache().put(PGCACHE_FILTER, CACHEVALUE_NOFILTER);
		}
		return adminChargeUserQFilter;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// instanceof is false for null, so a picker closed without returning rows ends here.
		if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
			return;
		}
		ListSelectedRowCollection users = (ListSelectedRowCollection) e.getReturnData();
		if (users == null || users.size() <= 0) {
			return;
		}
		switch (actionId) {
		case BOS_USERTREELISTF7:
			// The refresh runs only if addNewUser returns; if it throws, the list keeps its old
			// rows.
			addNewUser(users);
			((IListView) getView()).refresh();
			break;
		default:
			break;
		}
	}

	/**
	 * 用户添加
	 * 
	 * @param users
	 */
	private void addNewUser(ListSelectedRowCollection users) {
		// 获取租户id
		RequestContext.get().getAccountId();
		// 执行插入语句
		DynamicObject object;
		int insertNum = 0;
		int existNum = 0;
		// try-with-resources closes the handle after the block; markRollback in the catch makes
		// that close undo the saves.
		try (TXHandle txHandle = TX.required()) {
			try {
				// Only records for users that are not yet stored are collected here, so one save
				// call covers the whole batch.
				DynamicObjectCollection insertDoc = new DynamicObjectCollection();
				DynamicObject userExist;
				for (ListSelectedRow user : users) {
					object = BusinessDataServiceHelper.newDynamicObject("gated_launch_user");
					object.set("user", user.getPrimaryKeyValue());
					// One query per picked user decides whether it is already a gated launch user.
					// Existing users are counted in existNum and skipped, so the new object is
					// discarded.
					userExist = BusinessDataServiceHelper.loadSingle("gated_launch_user", "id",
							new QFilter[] { new QFilter("user", "=", user.getPrimaryKeyValue()) });
					if (userExist != null) {
						existNum += 1;
						continue;
					}
					insertDoc.add(object);
					insertNum += 1;	
				}
				// updateGrayUserInfo runs inside the same transaction, so a failure when pushing
				// to LoginMCService also undoes this save.
				SaveServiceHelper.save(insertDoc.toArray(new DynamicObject[0]));
				// 更新灰度用户信息
				updateGrayUserInfo();
			} catch (Exception ex) {
				txHandle.markRollback();
				// Rethrowing lets the error reach the caller and skips the notifications below.
				throw ex;
			}
		}
		// One pick: an error shows only if that user already existed, and a newly added single
		// user gets no notice here. Several picks: for example, 5 picked with 2 existing gives
		// insertNum 3 and existNum 2, so the confirm box reads "保存成功3个用户，2个用户已存在". With no
		// existing users, only the plain success toast shows.
		if (users.size() == 1) {
			if (existNum == 1) {
				getView().showErrorNotification(
						ResManager.loadKDString("保存失败，用户已存在",
								"GatedLaunchListPluginListPlugin_2", "bos-base-formplugin", new Object[0]));
			}
		} else {
			String saveSuccess = ResManager.loadKDString("保存成功", "GatedLaunchListPluginListPlugin_3", "bos-base-formplugin",
					new Object[0]);
			if (existNum == 0) {
				getView().showSuccessNotification(saveSuccess);
			} else {
				String user = ResManager.loadKDString("个用户", "GatedLaunchListPluginListPlugin_4", "bos-base-formplugin",
						new Object[0]);
				String existUser = ResManager.loadKDString("个用户已存在", "GatedLaunchListPluginListPlugin_5",
						"bos-base-formplugin", new Object[0]);
				getView().showConfirm(saveSuccess + insertNum + user + "，" + existNum + existUser,
						MessageBoxOptions.OK);
			}

		}
	}

	/**
	 * 更新灰度用户信息
	 */
	private void updateGrayUserInfo() {
		try {
			// Loads every gated_launch_user record with no filter, so the list sent holds all
			// stored users, not just the new ones.
			DynamicObject[] users = BusinessDataServiceHelper.load("gated_launch_user", "user", null);
			// When there are no records, nothing is sent to LoginMCService.
			if (users != null && users.length > 0) {
				Map<String, Object> usermap = new HashMap<>(2);
				String accountid = RequestContext.get().getAccountId();
				if (accountid != null) {
					usermap.put("accountId", accountid);
				}
				List<String> userIdList = new ArrayList<>(users.length);
				for (DynamicObject dynamicObject : users) {
					// "user.id" reads the referenced user's id as a string.
					userIdList.add(dynamicObject.getString("user.id"));
				}
				usermap.put("userList", userIdList);
				LoginMCService.create().updateGrayUserInfo(usermap);
			}
		} catch (Exception e) {
			// Any failure is rethrown as a KDException with its message and cause, which makes
			// addNewUser roll back.
			throw new KDException(e, BosErrorCode.methodInvocation, e.getMessage());
		}
	}
}
