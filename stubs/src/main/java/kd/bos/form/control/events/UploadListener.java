// Stand-in for the host platform: hears the files uploaded through a control.
package kd.bos.form.control.events;

public interface UploadListener {

    void upload(UploadEvent evt);
}
