package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Who is told about a recovery run, and at which moment of it.
 */
@Data
public class RecoverSendParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alertMoment;

    private List<Receiver> receivers;
}
