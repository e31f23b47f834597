/*
 * Empty class declaring no fields or methods in this package.
 */
package com.ixnodor.doem.artemis.io.vertx.core.impl;

public class HAManager {
}
