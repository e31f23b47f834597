/*
 * Common account-id accessor; the handle and remove models satisfy it through Lombok getters.
 */
package com.ixnodor.doem.artemis.server.bucketmodel;

public interface IncidentProcessBaseModel {
    String getAccountId();
}
