// Stand-in for the host platform: the editor of a combo field; its choices may be set at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** The choices the client shows. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
