/*
 * Empty class with no members; it only reserves this type name.
 */
package com.ixnodor.doem.artemis.constant;

public class RpcConstant {
}
