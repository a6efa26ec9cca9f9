// Stand-in for the host platform: a button; a click fires beforeClick and click, then its operation, if any.
package kd.bos.form.control;

public class Button extends Control {

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        listen(listener);
    }
}
