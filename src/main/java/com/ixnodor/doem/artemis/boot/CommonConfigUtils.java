/*
 * Static helpers that let code outside injection reach shared objects: the Ignite instance through
 * IgniteUtil, beans through the context held by BootApplicationContext, and class scanning through
 * ClassUtil. Every method passes its arguments on unchanged.
 */
package com.ixnodor.doem.artemis.boot;

import com.ixnodor.dpm.common.util.ClassUtil;
import com.ixnodor.dpm.common.util.IgniteUtil;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Set;

import org.apache.ignite.Ignite;

public class CommonConfigUtils {

    public static Ignite getIgnite(){
        return IgniteUtil.getIgnite();
    }

    public static Config getConf(){
        // Looks the bean up by the ApplicationConfig type and returns it as Config.
        return  BootApplicationContext.getApplicationContext().getBean(ApplicationConfig.class);
    }

    /**
     * BootVerticleFactory calls this, so verticles are taken from the context by type rather than
     * built with new.
     */
    public static <T> T getInstance(Class<T> type){
        return BootApplicationContext.getApplicationContext().getBean(type);
    }

    public static <T> Set<Class<? extends T>> getSubClasses(Class<T> clazz, Collection<String> packageNamePrefix){
        return ClassUtil.getSubClasses(clazz, packageNamePrefix);
    }

    public static <T> Set<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotationClazz,Collection<String> packageNamePrefix){
        return ClassUtil.getClassesWithAnnotation(annotationClazz, packageNamePrefix);
    }

    public static <T> Set<Class<? extends T>> getSubClasses(String packageNamePrefix, Class<T> clazz) {
        return ClassUtil.getSubClasses(packageNamePrefix, clazz);
    }


    public static Set<Class<?>> getRequestMappingClasses(String packageNamePrefix) {
        return ClassUtil.getRequestMappingClasses(packageNamePrefix);
    }

    public static Set<Class<?>> getPathClasses(String packageNamePrefix) {
        return ClassUtil.getPathClasses(packageNamePrefix);
    }


}
