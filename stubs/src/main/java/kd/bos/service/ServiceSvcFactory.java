// Stand-in for the host platform: finds a service's implementation through java.util.ServiceLoader
// (META-INF/services).
package kd.bos.service;

import java.util.ServiceLoader;

import kd.bos.exception.KDException;

public class ServiceSvcFactory {

    private ServiceSvcFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new KDException("No implementation of " + type.getName()));
    }
}
