/*
 * Vert.x verticle factory that strips its prefix from a verticle name, loads that class and takes
 * the instance from the application context through CommonConfigUtils.getInstance instead of
 * constructing it.
 */
package com.ixnodor.doem.artemis.boot;

import io.vertx.core.Verticle;
import io.vertx.core.spi.VerticleFactory;

/**
 * 用于在deployVerticle时创建verticle，以便使用spring方式管理verticle
 */
public class BootVerticleFactory implements VerticleFactory {

    private String prefix ;

    public BootVerticleFactory(String className){
        this.prefix = className;
    }

    @Override
    public String prefix() {
        return prefix;
    }

    @Override
    public Verticle createVerticle(String verticleName, ClassLoader classLoader) throws Exception {
        verticleName = VerticleFactory.removePrefix(verticleName);
        Class<Verticle> clazz = (Class<Verticle>) classLoader.loadClass(verticleName);
        return CommonConfigUtils.getInstance(clazz);
    }
}
