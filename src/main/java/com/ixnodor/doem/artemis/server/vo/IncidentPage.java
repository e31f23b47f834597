package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.Page;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A page of incidents together with the counts per process status.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IncidentPage<T> extends Page<T> {

    private static final long serialVersionUID = 1L;

    private IncidentPageCount incidentPageCount;

    public IncidentPage(long currentPage, long pageSize) {
        super(currentPage, pageSize);
    }
}
