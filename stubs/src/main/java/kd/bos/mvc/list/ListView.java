// Stand-in for the host platform: an open list of an entity's rows (also a lookup list); its plug-ins are the
// entity's list plug-ins, and they hear the list's toolbar clicks directly.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.MetaRepo;
import kd.bos.host.Orm;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final ListShowParameter listParameter;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private int refreshCount;
    private TreeListView treeListView;

    public ListView(ListShowParameter parameter) {
        super(meta(parameter.getBillFormId()), parameter);
        this.listParameter = parameter;
    }

    private static kd.bos.host.FormMeta meta(String entityId) {
        kd.bos.host.FormMeta meta = MetaRepo.form(entityId);
        if (meta == null) {
            throw new KDException("No metadata for entity " + entityId);
        }
        return meta;
    }

    @Override
    protected List<String> pluginClasses() {
        return meta.getListPlugins();
    }

    public MainEntityType getEntityType() {
        return Orm.type(listParameter.getBillFormId());
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    public String getEntityTypeId() {
        return listParameter.getBillFormId();
    }

    @Override
    protected void loadData() {
        model.createNewData();
        fire(p -> p.afterCreateNewData(new java.util.EventObject(this)));
        if (meta.getJson().getBooleanValue("treeList")) {
            treeListView = new TreeListView(this);
        }
    }

    /** The tree beside the list, or null when the list has none. */
    public TreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        return super.createControl(key);
    }

    /** The list's filters: those of the show parameter and of the lookup's plug-ins. */
    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filters.add(listParameter.getListFilterParameter().getFilter());
        }
        return filters;
    }

    /** The rows the list shows, read through the data provider that the plug-ins hand in (or the default one). */
    public DynamicObjectCollection getListRows() {
        DynamicObjectCollection[] rows = new DynamicObjectCollection[1];
        request(() -> {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
            });
            ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            provider.setListContext(getEntityType(), getFilters(), listParameter.getListFilterParameter().getOrderBy());
            rows[0] = provider.getData(0, Integer.MAX_VALUE);
        });
        return rows[0];
    }

    /** The user selects rows by their keys. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selected);
        return rows;
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    /** How often the list was refreshed. */
    public int getRefreshCount() {
        return refreshCount;
    }

    /** The user confirms the selection of a lookup list: it returns the rows to the parent and closes. */
    public void returnSelected() {
        returnDataToParent(getSelectedRows());
        close();
    }

    @Override
    protected List<ItemClickListener> itemClickListeners(String toolbar) {
        List<ItemClickListener> list = super.itemClickListeners(toolbar);
        for (AbstractFormPlugin plugin : plugins) {
            if (!list.contains(plugin)) {
                list.add(plugin);
            }
        }
        return list;
    }

    @Override
    protected DynamicObject[] rowsForOperation() {
        return Orm.loadByKeys(getEntityType(), selected.getPrimaryKeyValues());
    }

    @Override
    protected void afterOperation(String type, OperationResult result) {
        if (result.isSuccess() && !"donothing".equals(type)) {
            refresh();
        }
    }
}
