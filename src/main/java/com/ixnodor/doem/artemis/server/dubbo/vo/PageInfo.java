package com.ixnodor.doem.artemis.server.dubbo.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * One page of results for Dubbo callers: page number and size asked for, total rows, page count
 * and the rows of this page.
 */
@Data
public class PageInfo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNum;
    private int pageSize;
    private long total;
    private int pages;
    private List<T> list;
}
