/*
 * Registers a primary repository bean for Artemis records that adds nothing to the generic
 * RestBaseDAO it extends.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.Artemis;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

@Primary
@Repository
public class ArtemisDAO extends RestBaseDAO<Artemis> {

}
