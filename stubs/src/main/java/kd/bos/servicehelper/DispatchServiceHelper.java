// Stand-in for the host platform: calls a service of another application. The stand-in finds it as the static
// method of that name on kd.bos.host.service.<service name>, with the given arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * The stub ignores cloudId and appId and looks the service up by name alone, whereas the
     * platform uses them to reach the application that hosts the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    private static Object invoke(String serviceName, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> service = Class.forName("kd.bos.host.service." + serviceName);
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
            throw new KDException("No method " + methodName + " on service " + serviceName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDException("No service " + serviceName + ": " + e);
        }
    }
}
