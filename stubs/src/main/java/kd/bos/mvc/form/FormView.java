// Stand-in for the host platform: an open form. It runs the life cycle and each client event as one request
// (plug-ins created anew, initialize, registerListener, then the event) and records what the client would show.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.MetaRepo;
import kd.bos.host.Operations;
import kd.bos.host.Plugins;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
            "kd.bos.form.container.", "kd.bos.list.", "kd.bos.ext.form.control."};

    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final FormDataModel model;
    protected List<AbstractFormPlugin> plugins = new ArrayList<>();
    private List<AbstractFormPlugin> prepared;
    private int depth;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormMeta meta, FormShowParameter parameter) {
        this.meta = meta;
        this.parameter = parameter;
        this.model = new FormDataModel(this, MetaRepo.entityType(meta.getId()));
    }

    public FormMeta getMeta() {
        return meta;
    }

    protected List<String> pluginClasses() {
        return meta.getPlugins();
    }

    // ---- requests -------------------------------------------------------------------------------------------

    /** Runs one client event: new plug-ins, initialize, registerListener, then the event (nested calls join it). */
    public void request(Runnable event) {
        boolean outer = depth == 0;
        if (outer) {
            listeners.clear();
            plugins = prepared != null ? prepared : createPlugins();
            prepared = null;
        }
        depth++;
        try {
            if (outer) {
                fire(AbstractFormPlugin::initialize);
                fire(p -> p.registerListener(new EventObject(this)));
            }
            event.run();
        } catch (KDException e) {
            if (!outer) {
                throw e;
            }
            showErrorNotification(e.getMessage());
        } finally {
            depth--;
        }
        if (outer) {
            for (int guard = 0; !clientCallBacks.isEmpty() && guard < 20; guard++) {
                String name = clientCallBacks.remove(0);
                request(() -> fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name))));
            }
        }
    }

    private List<AbstractFormPlugin> createPlugins() {
        List<AbstractFormPlugin> list = new ArrayList<>();
        for (String name : pluginClasses()) {
            AbstractFormPlugin plugin = Plugins.create(name);
            plugin.setView(this);
            list.add(plugin);
        }
        return list;
    }

    protected void fire(Consumer<AbstractFormPlugin> hook) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            hook.accept(plugin);
        }
    }

    private void fireTo(String className, Consumer<AbstractFormPlugin> hook) {
        fire(p -> {
            if (className == null || p.getClass().getName().equals(className)) {
                hook.accept(p);
            }
        });
    }

    public void addListener(String key, Object listener) {
        List<Object> list = listeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    protected <T> List<T> listeners(String key, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object o : listeners.getOrDefault(key, new ArrayList<>())) {
            if (type.isInstance(o)) {
                list.add(type.cast(o));
            }
        }
        return list;
    }

    /** Opens the form: preOpenForm (may cancel), then the life cycle up to afterBindData. */
    public FormView open() {
        parameter.replaceCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams())));
        prepared = createPlugins();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : prepared) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            closed = true;
            String message = pre.getCancelMessage() == null ? "" : pre.getCancelMessage();
            messages.add("tip: " + message);
            IFormView parent = getParentView();
            if (parent != null) {
                parent.showTipNotification(message);
            }
            return this;
        }
        SessionManager.getCurrent().register(this);
        request(() -> {
            loadData();
            fire(p -> p.beforeBindData(new EventObject(this)));
            fire(p -> p.afterBindData(new EventObject(this)));
        });
        return this;
    }

    protected void loadData() {
        if (parameter.getPkId() != null) {
            model.load(parameter.getPkId());
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            if ("parameter".equals(meta.getType())) {
                model.loadParameters();
            }
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        request(() -> fire(p -> p.propertyChanged(args)));
    }

    // ---- what the user does (the host's entries) ------------------------------------------------------------

    /** The user clicks a button (or a text field's button): beforeClick, click, then the button's operation. */
    public void click(String key) {
        request(() -> {
            Control control = getControl(key);
            BeforeClickEvent before = new BeforeClickEvent(control);
            for (ClickListener l : listeners(key, ClickListener.class)) {
                l.beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ClickListener l : listeners(key, ClickListener.class)) {
                l.click(new ClickEvent(control));
            }
            String operation = meta.getControlOperation(key);
            if (operation != null) {
                invokeOperation(operation);
            }
        });
    }

    protected List<ItemClickListener> itemClickListeners(String toolbar) {
        return listeners(toolbar, ItemClickListener.class);
    }

    /** The user clicks a toolbar item: beforeItemClick, itemClick, then the item's operation. */
    public void itemClick(String itemKey) {
        String toolbar = meta.getToolbarOf(itemKey);
        if (toolbar == null) {
            throw new IllegalArgumentException("No toolbar item " + itemKey + " on " + meta.getId());
        }
        itemClick(toolbar, itemKey, meta.getItemOperation(itemKey));
    }

    /** A click on an item of a toolbar, with the operation that the item invokes (none when null or empty). */
    public void itemClick(String toolbar, String itemKey, String operation) {
        request(() -> {
            Control bar = getControl(toolbar);
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, operation);
            for (ItemClickListener l : itemClickListeners(toolbar)) {
                l.beforeItemClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (ItemClickListener l : itemClickListeners(toolbar)) {
                l.itemClick(new ItemClickEvent(bar, itemKey, operation));
            }
            if (operation != null && !operation.isEmpty()) {
                invokeOperation(operation);
            }
        });
    }

    /** A client event on a control (a tab closed, a hint asked for…): one request in which its listeners of the type hear it. */
    public <T> void fireControlEvent(String key, Class<T> type, Consumer<T> event) {
        request(() -> {
            for (T listener : listeners(key, type)) {
                event.accept(listener);
            }
        });
    }

    /** The user opens the lookup list (F7) of a reference field; null when a plug-in cancels it. */
    public ListView openF7(String key) {
        ListView[] list = new ListView[1];
        request(() -> {
            DynamicProperty property = model.getProperty(key);
            String ref = property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                    : ((BasedataProp) property).getBaseEntityId();
            ListShowParameter lp = ShowFormHelper.createShowListForm(ref, property instanceof MulBasedataProp);
            lp.setCloseCallBack(new CloseCallBack(FormView.class.getName(), "f7:" + key));
            BeforeF7SelectEvent before = new BeforeF7SelectEvent(getControl(key), property, lp);
            for (BeforeF7SelectListener l : listeners(key, BeforeF7SelectListener.class)) {
                l.beforeF7Select(before);
            }
            if (before.isCancel()) {
                return;
            }
            lp.getListFilterParameter().getQFilters().addAll(before.getCustomQFilters());
            lp.setParentPageId(getPageId());
            list[0] = (ListView) SessionManager.getCurrent().show(lp);
        });
        return list[0];
    }

    /** The user uploads files through a control (by their paths in the file service): its upload listeners hear them. */
    public void upload(String key, Object... urls) {
        fireControlEvent(key, kd.bos.form.control.events.UploadListener.class,
                l -> l.upload(new kd.bos.form.control.events.UploadEvent(getControl(key), urls)));
    }

    /** The user clicks a node of a tree: it gets the focus, then the tree's listeners hear the click. */
    public void clickTreeNode(String key, String nodeId) {
        request(() -> {
            kd.bos.form.control.TreeView tree = getControl(key);
            tree.focusNode(tree.find(nodeId));
            for (kd.bos.form.control.events.TreeNodeClickListener l : listeners(key, kd.bos.form.control.events.TreeNodeClickListener.class)) {
                l.treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(tree, nodeId));
            }
        });
    }

    /** The user selects a page of a tab container. */
    public void selectTab(String key, String page) {
        request(() -> {
            kd.bos.form.container.Tab tab = getControl(key);
            tab.activeTab(page);
            for (kd.bos.form.control.events.TabSelectListener l : listeners(key, kd.bos.form.control.events.TabSelectListener.class)) {
                l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(tab));
            }
        });
    }

    /** The user double-clicks a cell of an entry grid. */
    public void cellDoubleClick(String entryKey, String fieldKey, int row) {
        fireControlEvent(entryKey, kd.bos.form.control.events.CellClickListener.class,
                l -> l.cellDoubleClick(new kd.bos.form.control.events.CellClickEvent(getControl(entryKey), fieldKey, row)));
    }

    /** The user answers the pending confirmation. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null) {
            request(() -> fireTo(listener.getClassName(),
                    p -> p.confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result))));
        }
    }

    /** A child form closed: its parent's plug-in named by the call back hears it. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        request(() -> {
            if (FormView.class.getName().equals(callBack.getClassName()) && callBack.getActionId().startsWith("f7:")) {
                f7Returned(callBack.getActionId().substring(3), (ListSelectedRowCollection) data);
                return;
            }
            fireTo(callBack.getClassName(), p -> p.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data)));
        });
    }

    private void f7Returned(String key, ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Object value = model.getProperty(key) instanceof MulBasedataProp ? rows.getPrimaryKeyValues()
                : rows.get(0).getPrimaryKeyValue();
        model.setValue(key, value);
        for (AfterF7SelectListener l : listeners(key, AfterF7SelectListener.class)) {
            l.afterF7Select(new AfterF7SelectEvent(getControl(key)));
        }
    }

    // ---- IFormView ------------------------------------------------------------------------------------------

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        String type = meta.getControlType(key);
        if (type != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("No control class " + type);
        }
        if (meta.getItems().containsKey(key)) {
            return new Toolbar();
        }
        DynamicProperty p = model.getDataEntityType().getProperty(key);
        if (p == null) {
            try {
                p = model.getProperty(key);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof EntryProp) {
            return new kd.bos.form.control.EntryGrid();
        }
        return "combo".equals(p.getFieldType()) ? new ComboEdit() : new TextEdit();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        return null;
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public String getServiceAppId(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getFormShowParameter().getAppId();
    }

    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        FormView opened = SessionManager.getCurrent().show(child);
        // a form opened into a Tab as a new tab page becomes its current tab
        Control target = child.getOpenStyle().getTargetKey() == null ? null : getControl(child.getOpenStyle().getTargetKey());
        if (target instanceof Tab && child.getOpenStyle().getShowType() == ShowType.NewTabPage && !opened.isClosed()) {
            ((Tab) target).activeTab(child.getPageId());
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new LinkedHashMap<>());
    }

    /**
     * Empty in this stub, so nothing is pushed to a client, while the platform sends the page's
     * current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /**
     * The delay is ignored in this stub: the name joins the same queue as the one-argument form
     * and is heard right after the current outer request ends, while the platform calls back after
     * the given milliseconds.
     */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    /**
     * The message type is ignored in this stub; only the text and its detail are recorded, while
     * the platform shows a message box of that type.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message: " + message + (detail == null ? "" : " " + detail));
    }

    @Override
    public void showFieldTip(kd.bos.form.FieldTip fieldTip) {
        messages.add("fieldtip: " + fieldTip.getFieldKey() + ": " + fieldTip.getTip());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        messages.add("confirm: " + message);
    }

    /**
     * In this stub the confirmation is only recorded and no dialog appears; the answer arrives
     * when the host calls confirm, which hands it to the plug-in named by the listener.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            showSuccessNotification(ResManager.loadKDString("操作成功", "FormView_0", "bos-mvc"));
        } else if (result.getAllErrorOrValidateInfo().isEmpty()) {
            showErrorNotification(result.getMessage());
        } else {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                showErrorNotification(info.getMessage());
            }
        }
    }

    /** What the client was shown, in order: "tip: …", "error: …", "success: …", "message: …", "confirm: …". */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        OperationResult[] result = new OperationResult[1];
        request(() -> {
            JSONObject op = meta.getOperation(operationKey);
            String type = op == null || op.getString("type") == null ? "donothing" : op.getString("type");
            FormOperate operate = "donothing".equals(type) ? new Donothing(operationKey, option)
                    : new DefaultEntityOperate(operationKey, type, option);
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            fire(p -> p.beforeDoOperation(before));
            if (before.cancel) {
                return;
            }
            OperationResult r = new OperationResult();
            if (op != null && (!"donothing".equals(type) || op.containsKey("plugins"))) {
                r = Operations.execute(operationKey, meta.getId(), rowsForOperation(), operate.getOption());
                if (!"donothing".equals(type) || !r.isSuccess()) {
                    showOperationResult(r);
                }
                afterOperation(type, r);
            }
            OperationResult done = r;
            fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, done)));
            result[0] = r;
        });
        return result[0];
    }

    protected DynamicObject[] rowsForOperation() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    protected void afterOperation(String type, OperationResult result) {
        if (result.isSuccess() && !"donothing".equals(type)) {
            model.setDataChanged(false);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void openUrl(String url) {
        clientProxy.addAction("openUrl", url);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        request(() -> {
            BeforeClosedEvent before = new BeforeClosedEvent(this);
            fire(p -> p.beforeClosed(before));
            closed = !before.isCancel();
        });
        if (!closed) {
            return;
        }
        IFormView parent = getParentView();
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent instanceof FormView && callBack != null) {
            ((FormView) parent).closedCallBack(callBack, returnData);
        }
    }

    /** Text values kept for the page between requests. */
    static final class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        public String get(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            values.put(key, value);
        }

        public void remove(String key) {
            values.remove(key);
        }

        public String getBigObject(String key) {
            return values.get(key);
        }

        public void putBigObject(String key, String value) {
            values.put(key, value);
        }
    }

    /** The actions sent to the client, recorded. */
    static final class ClientViewProxy implements IClientViewProxy {
        private final List<Map<String, Object>> actions = new ArrayList<>();

        public void addAction(String action, Object param) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("a", action);
            a.put("p", param);
            actions.add(a);
        }

        public void invokeControlMethod(String key, String methodName, Object... args) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("key", key);
            p.put("methodname", methodName);
            p.put("args", args);
            addAction("InvokeControlMethod", p);
        }

        public void setEntryProperty(String key, String property, Object value) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("key", key);
            p.put("property", property);
            p.put("value", value);
            addAction("setEntryProperty", p);
        }

        public List<Map<String, Object>> getActionResult() {
            return actions;
        }
    }
}
