// Stand-in for the host platform: the tree beside a list (its model and its control).
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {

    ITreeModel getTreeModel();

    TreeView getTreeView();
}
