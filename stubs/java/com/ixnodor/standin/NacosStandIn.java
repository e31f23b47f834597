// Stand-in for the Nacos naming server, which no registry serves: the program's NacosServiceManager
// hands out an in-memory naming service, so registration and the instance calls of the restore job
// work on this machine. Registered through META-INF/spring.factories.
package com.ixnodor.standin;

import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Hands out a primary NacosServiceManager whose naming service keeps instances in memory per
 * service name instead of asking a Nacos server.
 */
@Configuration(proxyBeanMethods = false)
public class NacosStandIn {

    @Bean
    @Primary
    public NacosServiceManager standInNacosServiceManager() {
        Map<String, List<Instance>> services = new ConcurrentHashMap<>();
        NamingService naming = (NamingService) Proxy.newProxyInstance(NamingService.class.getClassLoader(),
                new Class<?>[]{NamingService.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getServerStatus")) {
                        return "UP";
                    }
                    if (name.equals("shutDown")) {
                        return null;
                    }
                    List<Instance> instances = services.computeIfAbsent((String) args[0], k -> new ArrayList<>());
                    synchronized (instances) {
                        switch (name) {
                            case "getAllInstances":
                                return new ArrayList<>(instances);
                            case "registerInstance":
                            case "deregisterInstance":
                                Object last = args[args.length - 1];
                                String addr = last instanceof Instance ? ((Instance) last).toInetAddr()
                                        : args[args.length - 2] + ":" + last;
                                instances.removeIf(i -> i.toInetAddr().equals(addr));
                                // Registering by ip and port adds nothing here, unlike Nacos,
                                // which registers that instance.
                                if (name.equals("registerInstance") && last instanceof Instance) {
                                    instances.add((Instance) last);
                                }
                                return null;
                            default:
                                throw new UnsupportedOperationException("naming stand-in: " + name);
                        }
                    }
                });
        return new NacosServiceManager() {
            @Override
            public NamingService getNamingService() {
                return naming;
            }
        };
    }
}
