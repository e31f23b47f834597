package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * The alerts found relevant to one alert, each with its confidence.
 */
@Data
public class RelevantAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RelevantConfidence> confidences;
}
