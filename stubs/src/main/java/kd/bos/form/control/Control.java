// Stand-in for the host platform: a control of an open form, by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    public void setEnable(boolean enable) {
        view.setEnable(enable, key);
    }

    public void addClickListener(ClickListener listener) {
        listen(listener);
    }

    /** The view's listeners of this control's events get the listener. */
    protected void listen(Object listener) {
        ((kd.bos.mvc.form.FormView) view).addListener(key, listener);
    }
}
