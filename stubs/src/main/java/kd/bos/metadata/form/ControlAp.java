// Stand-in for the host platform: a layout item of a form; lock lists the states that lock it ("new,edit,submit,audit").
package kd.bos.metadata.form;

public class ControlAp<T> {

    private final String lock;

    public ControlAp(String lock) {
        this.lock = lock;
    }

    public String getLock() {
        return lock;
    }
}
