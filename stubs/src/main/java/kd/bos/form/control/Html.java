// Stand-in for the host platform: a control showing HTML.
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    /** The HTML the control shows (what the client would display). */
    public String getContent() {
        return content;
    }
}
