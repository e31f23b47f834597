/*
 * Serializable data holder whose accessors, equals, hashCode, toString and no-argument and
 * all-fields constructors are generated by Lombok.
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
public class AlertQO implements Serializable {

    private String accountId;

    private String incidentId;

    private int currentPage;

    private int pageSize;

    private List<String> levelList;

}
