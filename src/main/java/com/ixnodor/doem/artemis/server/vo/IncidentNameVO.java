package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.IncidentNameTag;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Display name of an incident as a list of tags.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncidentNameVO {

    private List<IncidentNameTag> tags;
}
