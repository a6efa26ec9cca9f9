// Stand-in for the host platform: actions sent to the client; the stand-in records them on the view.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IClientViewProxy {

    void addAction(String action, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void setEntryProperty(String key, String property, Object value);

    /** The recorded actions: each a map with "a" (the action) and "p" (its parameter). */
    List<Map<String, Object>> getActionResult();
}
