// Stand-in for the host platform: a tree control; it keeps its nodes and the focused node between requests, and
// the nodes it sends to the client are recorded on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void updateNode(TreeNode node) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "updateNode", node);
    }

    public void deleteAllNodes() {
        roots.clear();
    }

    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        state.focus.clear();
        state.focus.put("id", node.getId());
        state.focus.put("text", node.getText());
        state.focus.put("parent", node.getParentid());
    }

    public TreeState getTreeState() {
        return state;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(listener);
    }

    /** The top nodes, as the client shows them. */
    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The node with the id, or null. */
    public TreeNode find(String id) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** The client's state of the tree. */
    public static class TreeState {
        private final Map<String, Object> focus = new LinkedHashMap<>();

        /** The focused node as id, text and parent; empty when nothing is focused. */
        public Map<String, Object> getFocusNode() {
            return new HashMap<>(focus);
        }
    }
}
