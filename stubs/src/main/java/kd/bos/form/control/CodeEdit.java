// Stand-in for the host platform: a code editor; it keeps the text and the user's selection, and passes the user's
// requests for hints to its listeners.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.field.events.CodeEditListener;
import kd.bos.mvc.form.FormView;

public class CodeEdit extends Control {

    private String text = "";
    private String selectionText = "";

    public void addCustomHintsListerner(CodeEditListener listener) {
        listen(listener);
    }

    public void addHintsListener(CodeEditListener listener) {
        listen(listener);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSelectionText() {
        return selectionText;
    }

    /** The user selects part of the text (empty: no selection). */
    public void select(String selectionText) {
        this.selectionText = selectionText;
    }

    /** The user's words ask for their hints (one request). */
    public void fireCustomHints(Map<String, Object> word) {
        ((FormView) view).fireControlEvent(key, CodeEditListener.class, l -> l.customHints(word));
    }

    /** The user's input asks for hints (one request). */
    public void fireGetHints(Map<String, Object> word) {
        ((FormView) view).fireControlEvent(key, CodeEditListener.class, l -> l.getHints(word));
    }
}
