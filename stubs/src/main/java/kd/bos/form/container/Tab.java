// Stand-in for the host platform: a tab container; the host sets the page the user selects.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    /** The host sets the page the user selected. */
    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        ((FormView) view).addListener(key, listener);
    }
}
