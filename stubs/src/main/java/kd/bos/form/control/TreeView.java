// Stand-in for the host platform: a tree control; the nodes it sends to the client are recorded on the view.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;

public class TreeView extends Control {

    public void updateNode(TreeNode node) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "updateNode", node);
    }
}
