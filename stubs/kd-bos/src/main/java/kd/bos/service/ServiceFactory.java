// Stand-in for the platform API, written from the project's calls.
package kd.bos.service;

import kd.bos.schedule.api.LocalScheduleManager;
import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    public static Object getService(Class<?> serviceClass) {
        if (serviceClass == ScheduleManager.class) {
            return new LocalScheduleManager();
        }
        throw new IllegalArgumentException("no service " + serviceClass.getName());
    }
}
