// Stand-in for the dpm library class (the maker's Vert.x/Ignite bootstrap library, served by no registry);
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.dpm.common.options;

import com.ixnodor.dpm.common.constants.ApiFrame;
import com.ixnodor.dpm.common.util.ClassUtil;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ApiVerticleOptions {
    private String projectName;
    private String packageName;
    private int port;
    private int adminPort;
    private String website;
    private ApiFrame apiFrame;
    private VertxOptions vertxOptions;
    private List<String> routerHandlerClasses;
    private Set<Class<?>> requestMappingClasses = new LinkedHashSet<>();

    /**
     * Collects the request-mapping classes found under the given package prefixes.
     */
    public ApiVerticleOptions loadClasses(List<String> packagePrefixes) {
        packagePrefixes.forEach(p -> requestMappingClasses.addAll(ClassUtil.getRequestMappingClasses(p)));
        return this;
    }
}
