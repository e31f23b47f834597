package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * One page of results: the rows of the current page plus the paging figures.
 */
@Data
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> list;

    private Pagination pagination;

    public Page(long currentPage, long pageSize) {
        this.pagination = new Pagination(currentPage, pageSize);
    }

    /**
     * Sets the rows of this page and the total number of rows of the whole query.
     */
    public void setList(List<T> list, long totalCount) {
        this.list = list;
        this.pagination.setTotalCount(totalCount);
    }

    /**
     * The number of pages, as in the pagination.
     */
    public long getTotalPages() {
        return pagination.getTotalPageSize();
    }
}
