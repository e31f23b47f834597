package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who was notified in an assign log entry, and through which contact types.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Notifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private List<String> contacts;
}
