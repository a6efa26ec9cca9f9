// Stand-in for the host platform: listens to tabs being closed.
package kd.bos.form.control.events;

public interface TabCloseListener {

    void tabClose(TabCloseEvent evt);
}
