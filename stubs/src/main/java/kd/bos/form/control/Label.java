// Stand-in for the host platform: a label showing a text.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** The text the label shows (what the client would display). */
    public String getText() {
        return text;
    }
}
