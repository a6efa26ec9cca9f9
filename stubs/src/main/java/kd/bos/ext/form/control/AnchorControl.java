// Stand-in for the host platform: an anchor control; its methods go to the client (recorded on the view).
package kd.bos.ext.form.control;

import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    public void setHighlight(boolean highlight) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "setHighlight", highlight);
    }

    public void addItems(List<AnchorItems> items) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "addItems", items);
    }
}
