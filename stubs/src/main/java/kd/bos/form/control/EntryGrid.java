// Stand-in for the host platform: the grid of an entry; the user's row selection is set by the host.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows. */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listen(listener);
    }
    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        listen(listener);
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    /** The client's state of the grid. */
    public static class EntryState {
        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
