package com.ixnodor.doem.artemis.server.vo;

import com.ixnodor.doem.artemis.server.po.MergeRule;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

/**
 * A merge rule as listed to the client, with the types of its alert sources.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class MergeRuleVO extends MergeRule {

    private static final long serialVersionUID = 1L;

    private List<String> alertSourceType;

    public MergeRuleVO(MergeRule mergeRule) {
        BeanUtils.copyProperties(mergeRule, this);
    }
}
