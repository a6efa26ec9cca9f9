// Stand-in for the host's tree list: the list's tree "treeview" shows, under a root "全部", the rows of the entity
// that the list entity's "group" field refers to; clicking a node filters the list by that group (the root: all).
package kd.bos.host;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GroupTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private static final String TREE = "treeview";
    private static final String ROOT = "-1";

    @Override
    public void registerListener(EventObject e) {
        this.<TreeView>getControl(TREE).addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BasedataProp group = (BasedataProp) ((ListView) getView()).getEntityType().getProperty("group");
        TreeNode root = new TreeNode("", ROOT, ResManager.loadKDString("全部", "GroupTreeListPlugin_0", "bos-list"), true);
        for (DynamicObject row : BusinessDataServiceHelper.load(group.getBaseEntityId(), "id,name", null)) {
            root.addChild(new TreeNode(ROOT, row.getPkValue().toString(), row.getString("name")));
        }
        TreeView tree = getControl(TREE);
        tree.addNode(root);
        tree.focusNode(root);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String id = evt.getNodeId().toString();
        ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter()
                .setFilter(ROOT.equals(id) ? null : new QFilter("group", "=", Long.valueOf(id)));
        ((ListView) getView()).refresh();
    }
}
