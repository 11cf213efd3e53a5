/*
 * Spring calls setApplicationContext with the context. The driver then attaches a bean to each
 * scheduled method that TaskFinder found, and drops each entry for which no bean exists. If any
 * entries remain, it starts the heartbeat with their signs and the command listener over their
 * Registors. The listener gets the map's values view, so entries removed here are never invoked.
 */
package com.tellevex.task.monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class CommunicationDriver implements ApplicationContextAware{
    private static final Logger LOGGER = LogManager
            .getLogger(CommunicationDriver.class);

    /**
     * Filled when the instance is constructed, before Spring hands over the context, and keyed by
     * each Registor's sign.
     */
    private final Map<String, Registor> schedule = TaskFinder.getSchedule();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        loadBeanToSchedule(applicationContext);
        // With nothing to report, neither the heartbeat nor the command listener is started.
        if (schedule.size() == 0) {
            return;
        }
        Communicator.getInstance().heartbeat(
                new HBSign(new ArrayList<String>(schedule.keySet())));
        Communicator.getInstance().processCommand(schedule.values());

    }

    private void loadBeanToSchedule(ApplicationContext applicationContext) {
        // Iterates over a copy of the values, so removing from schedule inside the loop does not
        // throw ConcurrentModificationException.
        for (Registor r : new HashSet<Registor>(schedule.values())) {
            Object bean = getBean(applicationContext, r.getBeanClass());
            if (bean == null) {
                schedule.remove(r.getSign());
                LOGGER.error("can not find the bean with class:" + r.getBeanClass());
                continue;
            }
            r.setBean(bean);
        }
    }
    
    // Falls back to the class's interfaces when no bean of the class itself is registered.
    public Object getBean(ApplicationContext applicationContext, Class<?> beanClass){
        try{
            return applicationContext.getBean(beanClass);
        }catch(BeansException e){
            // getBean(Class) throws when no bean or more than one bean matches. In that case each
            // interface is tried in declaration order, recursing into its own super-interfaces,
            // and the first bean found wins.
            Class<?>[] interfaces = beanClass.getInterfaces();
            for(Class<?> it : interfaces){
                Object bean = getBean(applicationContext, it);
                if(bean != null){
                    return bean;
                }
            }
            // Null makes loadBeanToSchedule drop the entry and log it.
            return null;
        }
    }
}
