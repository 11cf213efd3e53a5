/*
 * Builds the schedule by reflecting over each class that ClassScan returns for the configured scan
 * package. It creates a Registor, keyed by its sign, for each declared method annotated directly
 * with Spring's @Scheduled. If reflection on a class throws, the class is logged and skipped, and
 * entries already added from it stay.
 */
package com.tellevex.task.monitor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;

public class TaskFinder {
    
    private static final Logger LOGGER = LogManager.getLogger(TaskFinder.class);
    
    public static Map<String, Registor> getSchedule(){
        Map<String, Registor> result = new HashMap<String, Registor>();
        Set<Class<?>> classSet = ClassScan.getClasses(MonitorConfiguration.scanPackage());
        for(Class<?> cls : classSet){
            try{
                // Declared methods only, so inherited @Scheduled methods are not found, and
                // same-named methods in one class overwrite each other under one sign.
                Method[] ms = cls.getDeclaredMethods();
                for(Method m : ms){
                    Annotation[] as = m.getAnnotations();
                    if(as != null){
                        for(Annotation a : as){
                            // Matches the annotation type exactly, so meta-annotations and the
                            // @Schedules container of repeated @Scheduled are not picked up.
                            if(a.annotationType().equals(Scheduled.class)){
                                Registor r = new Registor(cls, m);
                                result.put(r.getSign(), r);
                            }
                        }
                    }
                }
            }catch(Throwable e){
                LOGGER.error(cls.getName() + " error.. message is "+e.getMessage());
            }
        }
        return result;
    }
}
