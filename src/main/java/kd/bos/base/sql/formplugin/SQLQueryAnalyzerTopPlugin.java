/*
 * Hosts a set of KSQL query windows (form bd_ksql_query_view) as tabs in the sqlwindowtabap
 * control and relays toolbar commands to whichever tab is selected. The first window opens in
 * afterCreateNewData, and the newsqlwindow button opens more, up to ten live windows. Open page
 * ids are kept in the page cache under pageId as one semicolon-joined string. That string is
 * pruned of views no longer in the session before each new window and trimmed when tabs close,
 * while totalTabNum numbers the captions. Command buttons run batchInvokeAction on the current
 * child page and push the returned actions to the client for that page, and preOpenForm limits
 * opening to administrators.
 */
package kd.bos.base.sql.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * SQL 查询分析器顶层插件
 * 功能说明：管理sql查询窗口页签，并将工具栏操作转发到当前的sql查询窗口
 */
public class SQLQueryAnalyzerTopPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener,
        TabCloseListener{
    private static final Log log = LogFactory.getLog(SQLQueryAnalyzerTopPlugin.class);
    private static final String BOS_BASE_FORMPLUGIN = "bos-base-formplugin";
    private static final String SHOWPAGEID = "showPageId";
    private static final String PAGE_ID = "pageId";
    /**
     * Separator for the cached pageId string; the string can begin or end with it, so every reader
     * drops blank pieces after splitting.
     */
    private static final String SPLIT_FLAG = ";";
    /**
     * Cache key for the next caption number; it goes up with every new window and is never lowered
     * when tabs close.
     */
    private static final String totalTabNum = "totalTabNum";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        Tab tab = this.getView().getControl("sqlwindowtabap");
        tab.addTabCloseListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Rebuilds the cached pageId list from only the ids whose views still exist in the
        // session, so tabs that have already gone stop counting toward the limit of ten.
        if(StringUtils.equals("newsqlwindow",evt.getItemKey())){
            SessionManager sessionManager = SessionManager.getCurrent();
            int count=0;
            //获取到目前有效的tab
            StringBuilder sb = new StringBuilder();
            for (String pageId:this.getAllCachedPageIds()) {
                if(sessionManager.existView(pageId)){
                    sb.append(pageId);
                    sb.append(SPLIT_FLAG);
                    count++;
                }
            }
            //更新tab的cacheId
            this.getPageCache().put(PAGE_ID,sb.toString());
            // With ten live windows already open the request is refused, but the pruned list has
            // already been written back.
            if(count>=10){
                this.getView().showMessage(ResManager.loadKDString("sql查询窗口不能超过10个","SQLQueryAnalyzerTopPlugin_0",BOS_BASE_FORMPLUGIN));
                return;
            }
            // AddPageIdIntoCache set this to 2 after the first window, so the first window opened
            // here is captioned 2, the next 3, and so on.
            String totalNum = this.getPageCache().get(totalTabNum);
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("bd_ksql_query_view");
            showParam.getOpenStyle().setTargetKey("sqlwindowtabap");
            showParam.getOpenStyle().setShowType(ShowType.NewTabPage);
            showParam.setParentFormId(this.getView().getFormShowParameter().getFormId());
            showParam.setCaption(String.format(ResManager.loadKDString("sql查询窗口（%s）","SQLQueryAnalyzerTopPlugin_1",BOS_BASE_FORMPLUGIN),totalNum));
            this.getView().showForm(showParam);
            //记录pageId入缓存
            this.getPageCache().put(SHOWPAGEID,showParam.getPageId());
            //新开的pageId入缓存
            this.AddPageIdIntoCache(showParam.getPageId());
        }else if(StringUtils.equals("button_execute_ksql", evt.getItemKey())
                || StringUtils.equals("button_execute_ksql_new", evt.getItemKey())
                || StringUtils.equals("button_explain_sql", evt.getItemKey())
                || StringUtils.equals("button_table_index", evt.getItemKey())
                || StringUtils.equals("button_translate_sql", evt.getItemKey())
                || StringUtils.equals("button_table_definition", evt.getItemKey())
                || StringUtils.equals("button_format_sql", evt.getItemKey())
                || StringUtils.equals("button_isannotated", evt.getItemKey())
                || StringUtils.equals("button_fireinspect", evt.getItemKey())
                || StringUtils.equals("button_table_search", evt.getItemKey())
                || StringUtils.equals("button_all_table", evt.getItemKey())
                ){
            // The event's operation key, not its item key, is forwarded, and the child receives it
            // with _child appended.
            forwardToCurrentWindow(evt.getOperationKey());
        }
    }

    /**
     * Runs a command in the selected tab's query window by calling its toolbar itemClick remotely
     * on the sub-application that owns that page, with item key button_dialect_sql and the
     * operation key plus _child as arguments. It then relays the returned client actions to the
     * browser, tagged with that page id so they reach that tab.
     */
    private void forwardToCurrentWindow(String operationKey) {
        //操作按钮，获取当前所处的子页面信息（将操作记录到该子页面中）
        Tab tab = this.getView().getControl("sqlwindowtabap");
        // The selected tab key is used directly as the child page id, both for the session check
        // and for the service call.
        String currentTab = tab.getCurrentTab();
        SessionManager sessionManager = SessionManager.getCurrent();
        //判断当前窗口是否存在对应的实体子页面
        if(!sessionManager.existView(currentTab)){
            this.getView().showMessage(ResManager.loadKDString("无sql查询窗口，请新增。","SQLQueryAnalyzerTopPlugin_4",BOS_BASE_FORMPLUGIN));
            return;
        }
        //目标子页面content区域执行itemClick事件
        IFormView view = this.getView();
        // 获取子页面所在子应用，然后调用BOS服务
        String subAppID = view.getServiceAppId(currentTab);
        // 构建服务请求
        // 参数含义分别为：[控件key,方法名称,参数值,[post操作的控件数据，树形结构]]
        String requestParams = String.format("[{\"key\":\"%s\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"%s\"],\"postData\":[{},[]]}]",
                "toolbarap","button_dialect_sql",operationKey+"_child");
        //调用FormService的batchInvokeAction，在子页面上执行操作
        Object resultObject = DispatchServiceHelper.invokeBOSService(subAppID, "FormService", "batchInvokeAction", currentTab, requestParams);
        // A null result means there are no actions to relay, so it is only logged.
        if (null == resultObject) {
            log.warn("调用" + operationKey + "_child" + "，无返回值");
            return;
        }
        // 从result中解析出action结果集
        String result = resultObject.toString();
        // The service result is a JSON array of client actions, passed on whole without being
        // inspected.
        List<?> list = SerializationUtils.fromJsonString(result, List.class);
        HashMap<String, Object> arg = new HashMap<>(2);
        //通知 sqlwindow窗口需要定向发送
        arg.put("pageId",currentTab);//子页面的pageid
        arg.put("actions",list);
        //将action结果集发送给子页面
        ((FormView) this.getView()).getClientProxy().addAction("sendDynamicFormAction",arg);
    }

    /**
     * Opens the first query window once the form's data is created; its caption number is fixed at
     * 1, and AddPageIdIntoCache then sets totalTabNum to 2.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //创建子查询窗口来开展操作
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("bd_ksql_query_view");
        showParam.getOpenStyle().setTargetKey("sqlwindowtabap");
        showParam.getOpenStyle().setShowType(ShowType.NewTabPage);
        showParam.setParentFormId(this.getView().getFormShowParameter().getFormId());
        showParam.setCaption(ResManager.loadKDString("sql查询窗口(1)","SQLQueryAnalyzerTopPlugin_2",BOS_BASE_FORMPLUGIN));
        this.getView().showForm(showParam);
        //记录pageId入缓存
        this.getPageCache().put(SHOWPAGEID,showParam.getPageId());
        //新开的pageId入缓存
        this.AddPageIdIntoCache(showParam.getPageId());
    }

    /**
     * 将pageId存入缓存
     *
     * @param pageId
     */
    private void AddPageIdIntoCache(String pageId) {
        // Appends a separator and then the id, so the string starts with ';'. For example, an
        // empty cache plus a gives ;a, and adding b then gives ;a;b.
        StringBuilder sb = new StringBuilder();
        Object pageIds = this.getPageCache().get(PAGE_ID);
        if(pageIds!=null){
            sb.append((String)pageIds);
        }
        sb.append(SPLIT_FLAG);
        sb.append(pageId);
        this.getPageCache().put(PAGE_ID,sb.toString());

        // A missing or empty counter means this is the first window, so it becomes 2; otherwise it
        // goes up by one, for example 3 becomes 4.
        String totalNum = this.getPageCache().get(totalTabNum);
        if(totalNum!=null && totalNum.length()>0){
            this.getPageCache().put(totalTabNum,Integer.parseInt(totalNum)+1+"");
        }else{
            this.getPageCache().put(totalTabNum,"2");
        }
    }

    /**
     * 将pageId从缓存中删除
     *
     * @param pageId
     */
    private void deletePageIdIntoCache(String pageId) {
        // Rewrites the cached string without the given id, trimming ids, dropping blanks and
        // removing every copy of the id. For example, ;a;b minus a gives b; with a trailing
        // separator. When nothing is cached, the cache is left as it is.
        List<String> list = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        Object pageIdsObject = this.getPageCache().get(PAGE_ID);
        if(pageIdsObject!=null){
            sb.append((String)pageIdsObject);
            String[] pageIds = sb.toString().split(SPLIT_FLAG);
            for (int i = 0; i < pageIds.length; i++) {
                if(StringUtils.isNotEmpty(pageIds[i].trim()) && !pageIds[i].trim().equals(pageId)){
                    list.add(pageIds[i].trim());
                }
            }
            sb = new StringBuilder();
            for (String cachedPageId:list) {
                sb.append(cachedPageId);
                sb.append(SPLIT_FLAG);
            }
            this.getPageCache().put(PAGE_ID,sb.toString());
        }

    }

    /**
     * 获取缓存中的所有pageId
     */
    private List<String> getAllCachedPageIds() {
        // Returns the trimmed, non-blank ids in cache order, or an empty list when nothing is
        // cached; for example, ;a;b gives [a, b].
        List<String> list = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        Object pageIdsObject = this.getPageCache().get(PAGE_ID);
        if(pageIdsObject!=null){
            sb.append((String)pageIdsObject);
            String[] pageIds = sb.toString().split(SPLIT_FLAG);
            for (int i = 0; i < pageIds.length; i++) {
                if(StringUtils.isNotEmpty(pageIds[i].trim()) ){
                    list.add(pageIds[i].trim());
                }
            }
        }
        return list;
    }

    /**
     * A user that isAdminUser reports as admin of type 10 always passes. Any other user needs both
     * the plain admin check and a tenant system property tenantId_queryAnalyzer that is unset or
     * equals true (ignoring case); otherwise opening is cancelled with a message.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断是否是管理员
        long userId = Long.parseLong(RequestContext.get().getUserId());
        //当前用户是否为超级管理员
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        if(isSuperAdmin){
            return;
        }
        String tenantId = RequestContext.get().getTenantId();
        String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
        //当前用户是否可以查看该页面
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
        // For example, the property set to false blocks every user who failed the first check,
        // even an admin.
        if ((isVisible == null || StringUtils.equalsIgnoreCase("true", isVisible)) && adminUser) {
            return;
        }
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。", "SQLQueryAnalyzerTopPlugin_3", BOS_BASE_FORMPLUGIN));
    }

    /**
     * Looks up each closed tab's view by its key, closes it and removes its id from the cache. It
     * then queues a single closeWindow client action that lists all the closed page ids.
     */
    public void tabClose(TabCloseEvent evt) {
        List<String> tabKeys = evt.getTabKeys();
        List<Map<String,String>> tabListClose = new ArrayList<Map<String, String>>(10);
        for (String tabKey:tabKeys) {
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            formView.close();
            HashMap<String,String> arg = new HashMap<>();
            arg.put("pageId",tabKey);
            tabListClose.add(arg);
            //tab页面关闭时，需要更新缓存，将对应的页签删除
            this.deletePageIdIntoCache(tabKey);
        }
        //关闭对应的窗口
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow",tabListClose);
    }

}
