/*
 * Keeps the first Spring ApplicationContext in a static field so code outside Spring beans can
 * reach it through a static getter, which returns null until Spring calls the setter.
 */
package com.ixnodor.doem.artemis.boot;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class BootApplicationContext implements ApplicationContextAware {
    private static ApplicationContext bootApplicationContext;
    public static ApplicationContext getApplicationContext(){
        return bootApplicationContext;
    }
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Only the first context is stored; later calls leave it unchanged.
        if ( bootApplicationContext == null ){
            bootApplicationContext = applicationContext;
        }
    }
}
