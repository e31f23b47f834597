// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.util;

import io.advantageous.qbit.annotation.RequestMapping;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;

/**
 * Class-path scanning limited to the given package prefixes.
 */
public class ClassUtil {

    public static <T> Set<Class<? extends T>> getSubClasses(Class<T> clazz, Collection<String> packagePrefixes) {
        // Reflections also returns library supertypes between clazz and the scanned classes; keep the scanned ones.
        return new Reflections(packagePrefixes.toArray()).getSubTypesOf(clazz).stream()
                .filter(c -> packagePrefixes.stream().anyMatch(c.getName()::startsWith))
                .collect(Collectors.toSet());
    }

    public static Set<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotation, Collection<String> packagePrefixes) {
        return new Reflections(packagePrefixes.toArray()).getTypesAnnotatedWith(annotation);
    }

    public static <T> Set<Class<? extends T>> getSubClasses(String packagePrefix, Class<T> clazz) {
        return getSubClasses(clazz, Collections.singletonList(packagePrefix));
    }

    /**
     * Classes annotated with the qbit {@code @RequestMapping} (the "qbit" API frame).
     */
    public static Set<Class<?>> getRequestMappingClasses(String packagePrefix) {
        return getClassesWithAnnotation(RequestMapping.class, Collections.singletonList(packagePrefix));
    }

    /**
     * Classes annotated with JAX-RS {@code @Path}, matched by name since JAX-RS is not on the class path.
     */
    public static Set<Class<?>> getPathClasses(String packagePrefix) {
        return new Reflections(packagePrefix).get(Scanners.TypesAnnotated.with("javax.ws.rs.Path").asClass());
    }
}
