/*
 * Binds one scheduled method to the bean that runs it. TaskFinder supplies the class and method,
 * CommunicationDriver attaches the bean later, and invoke calls the method with no arguments when
 * a command names its sign. Equality and hashing use only the sign, so two Registors for
 * same-named methods of one class are equal.
 */
package com.tellevex.task.monitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Registor {

    private static final Logger LOGGER = LogManager.getLogger(Registor.class);

    private final Class<?> clz;

    private final Method mth;

    private final String sign;

    private Object bean;

    public Registor(Class<?> clz, Method mth) {
        this.clz = clz;
        this.mth = mth;
        // Allows reflective calls to non-public methods.
        this.mth.setAccessible(true);
        // For example, method run on class a.b.Job gives the sign "a.b.Job#run".
        this.sign = this.clz.getName() + "#" + this.mth.getName();
    }

    public String getSign() {
        return sign;
    }

    public void setBean(Object bean) {
        this.bean = bean;
    }

    public Class<?> getBeanClass() {
        return clz;
    }

    public Object invoke() {
        // Calling invoke before setBean fails here with a clear message.
        if (bean == null) {
            throw new NullPointerException("bean is null");
        }
        try {
            // No arguments are passed, so a method with parameters gets IllegalArgumentException.
            // An exception thrown by the method itself arrives wrapped in
            // InvocationTargetException. Each of these is logged and rethrown wrapped in
            // RuntimeException.
            return mth.invoke(bean);
        } catch (IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            LOGGER.error("", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((sign == null) ? 0 : sign.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Registor other = (Registor) obj;
        if (sign == null) {
            if (other.sign != null)
                return false;
        } else if (!sign.equals(other.sign))
            return false;
        return true;
    }

}
