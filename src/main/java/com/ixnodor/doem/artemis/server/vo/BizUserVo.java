package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Filter and page of a business-system contact query. Empty filters are not applied.
 */
@Data
public class BizUserVo {

    private String biz;

    private String userName;

    private String mobile;

    private String email;

    /**
     * 1-based page number.
     */
    private int currentPage;

    private int pageSize;

    /**
     * Row offset of the page: (currentPage - 1) * pageSize.
     */
    public int getOffset() {
        return (currentPage - 1) * pageSize;
    }
}
