package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;

/**
 * Paging figures of a {@link Page}. Pages are 1-based; a page size of 0 means no paging.
 */
@Data
public class Pagination implements Serializable {

    private static final long serialVersionUID = 1L;

    private long currentPage;

    private long pageSize;

    private long totalCount;

    /**
     * Number of pages, worked out from totalCount and pageSize.
     */
    private long totalPageSize;

    public Pagination(long currentPage, long pageSize) {
        this.currentPage = currentPage;
        this.pageSize = pageSize;
    }

    /**
     * Also sets the number of pages: 25 rows at 10 per page give 3. Without paging (page size 0)
     * all rows are one page.
     */
    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
        if (pageSize > 0) {
            this.totalPageSize = (totalCount + pageSize - 1) / pageSize;
        } else {
            this.totalPageSize = totalCount > 0 ? 1 : 0;
        }
    }
}
