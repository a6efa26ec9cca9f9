// Stand-in for the host platform: the tree of a list whose metadata sets "treeList": a root with one node per row
// (id: the row's key, text: its name), built when the list opens.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public class TreeListView implements ITreeListView, ITreeModel {

    private TreeNode root;
    private final TreeView treeView = new TreeView();

    TreeListView(ListView list) {
        root = new TreeNode("", "root", list.getMeta().getName());
        for (DynamicObject row : list.getListRows()) {
            root.addChild(new TreeNode("root", String.valueOf(row.getPkValue()), row.getString("name")));
        }
        treeView.setKey("treeview");
        treeView.setView(list);
    }

    @Override
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }
}
