/*
 * Read-only access to configuration values by dotted path, such as vertx.cluster.host. Each typed
 * getter comes in two forms: one declared to throw ConfigNotExistsException for an absent path,
 * and one taking a default value to fall back on.
 */
package com.ixnodor.doem.artemis.boot;

import java.util.List;

public interface Config {

    /**
     * Lets callers test for an optional key before calling a throwing getter.
     */
    boolean hasPath(String path);

    Object get(String path);

    /**
     * Declared to throw on a missing path; BootConfigOptionsCreator catches this to tell an absent
     * ignite entry from a non-string one.
     */
    Object getRaw(String path) throws ConfigNotExistsException;

    List<Object> getList(String path) throws ConfigNotExistsException;

    List<Object> getList(String path, List<Object> defaultValue);

    Integer getInt(String path) throws ConfigNotExistsException;

    Integer getInt(String path, int defaultValue);

    List<Integer> getIntList(String path) throws ConfigNotExistsException;

    List<Integer> getIntList(String path, List<Integer> defaultValue);

    String getString(String path) throws ConfigNotExistsException;

    String getString(String path, String defaultValue);

    List<String> getStringList(String path) throws ConfigNotExistsException;

    List<String> getStringList(String path, List<String> defaultValue);

    Boolean getBoolean(String path) throws ConfigNotExistsException;

    Boolean getBoolean(String path, boolean defaultValue);

    Long getLong(String path) throws ConfigNotExistsException;

    Long getLong(String path, Long defaultValue);

    List<Long> getLongList(String path) throws ConfigNotExistsException;

    List<Long> getLongList(String path, List<Long> defaultValue);

    Double getDouble(String path) throws ConfigNotExistsException;

    Double getDouble(String path, Double defaultValue);

    List<Double> getDoubleList(String path) throws ConfigNotExistsException;

    List<Double> getDoubleList(String path, List<Double> defaultValue);


}
