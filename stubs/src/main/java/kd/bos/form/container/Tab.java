// Stand-in for the host platform: a tab container; a form opened into it as a new tab page becomes its current tab.
package kd.bos.form.container;

import java.util.Arrays;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {

    private String currentTab;

    public void addTabCloseListener(TabCloseListener listener) {
        listen(listener);
    }

    /** Shows the tab (a tab page key or the page id of a form in the tab); also the user's choice of a tab. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user closes tabs: the tab's close listeners hear it, in one request. */
    public void closeTabs(String... tabKeys) {
        ((FormView) view).fireControlEvent(key, TabCloseListener.class, l -> l.tabClose(new TabCloseEvent(this, Arrays.asList(tabKeys))));
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listen(listener);
    }
}
