// Stand-in for the host platform's service dispatch: the service SERVICE of app APP in cloud CLOUD
// is the class kd.CLOUD.APP.service.SERVICE, and the call goes to its public method of that name.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName("kd." + cloud + "." + app + ".service." + service);
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " in " + type.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + service + " failed", e);
        }
    }
}
