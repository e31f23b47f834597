/*
 * Serializable data holder with Lombok-generated accessors, equals, hashCode, toString and
 * constructors. The all-fields constructor takes its arguments in declaration order, so reordering
 * fields changes its signature.
 */
package com.ixnodor.doem.artemis.server.dubbo.qo;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncidentQO implements Serializable {

    private String accountId;

    private String userId;

    private String query;

    private String type;

    private List<String> processStatusList;

    private List<String> levelList;

    private List<String> sourceIdList;

    private List<String> sourceNameList;

    private String controlled;

    private int currentPage;

    private int pageSize;

    /**
     * startTime and endTime are boxed Longs, so unlike the int paging fields they can be null when
     * unset.
     */
    private Long startTime;

    private Long endTime;

    private List<String> ciIdList;

}
