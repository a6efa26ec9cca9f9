// Stand-in for the host platform: listens to row clicks on an entry grid (the project's listeners handle none).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
