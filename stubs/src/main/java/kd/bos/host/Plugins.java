// Stand-in host: creates plug-ins by class name, anew for each request.
package kd.bos.host;

import kd.bos.exception.KDException;

public final class Plugins {

    private Plugins() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create plug-in " + className + ": " + e);
        }
    }
}
