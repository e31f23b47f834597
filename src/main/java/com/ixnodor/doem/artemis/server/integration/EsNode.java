package com.ixnodor.doem.artemis.server.integration;

import java.util.Collection;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;

/**
 * The embedded Elasticsearch node (elasticsearch.mode=embedded), with plugins given as classes
 * from the class path instead of a plugins directory.
 */
public class EsNode extends Node {

    public EsNode(Settings settings, Collection<Class<? extends Plugin>> plugins) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), plugins, true);
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }
}
