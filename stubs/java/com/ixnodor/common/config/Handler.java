// Stand-in for the config-change callback type of the maker's config library, which no registry serves;
// written from its one caller in com.ixnodor.doem.artemis.
package com.ixnodor.common.config;

/** Callback for one event, e.g. a changed setting. */
@FunctionalInterface
public interface Handler<T> {
    void handle(T event);
}
