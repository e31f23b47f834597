package com.ixnodor.doem.artemis.server.vo;

import lombok.Data;

/**
 * Request body for a name check. id is the rule being edited, or empty for a new one.
 */
@Data
public class CheckNameRequest {

    private String id;

    private String name;
}
