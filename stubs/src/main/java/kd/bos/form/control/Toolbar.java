// Stand-in for the host platform: a toolbar; its items invoke operations.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        ((kd.bos.mvc.form.FormView) view).addListener(key, listener);
    }
}
