package com.ixnodor.doem.artemis.server.po;

/**
 * Entity type of ArtemisDAO, which is used only to create the indexes.
 */
public class Artemis extends BaseEntity {
    private static final long serialVersionUID = 1L;
}
