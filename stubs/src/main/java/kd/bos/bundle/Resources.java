// Stand-in for the host platform: texts of the host's resource bundles (bundles/<bundle>.properties); the key when
// the bundle has no text for it.
package kd.bos.bundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {

    private Resources() {
    }

    public static String getString(String bundle, String key) {
        try {
            return ResourceBundle.getBundle("bundles." + bundle).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
