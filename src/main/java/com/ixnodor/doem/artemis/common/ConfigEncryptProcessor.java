/*
 * Decrypts selected configuration values in place before the application context reads them. The
 * comma-separated key list comes from the encrypt.properties property. Each property source loaded
 * from a config file (OriginTrackedMapPropertySource) that holds one of those keys has the value
 * run through RSAUtils.decrypt, and the source is swapped for a copy carrying the results. A
 * static set of source names keeps a source from being handled twice when the processor runs
 * again, and any decryption failure stops the process.
 */
package com.ixnodor.doem.artemis.common;

import com.ixnodor.cwop.security.RSAUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.OriginTrackedMapPropertySource;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

/**
 * Lowest precedence places this after other ordered post-processors, so the sources they add are
 * already present when the keys are looked up.
 */
@Order(Ordered.LOWEST_PRECEDENCE)
public class ConfigEncryptProcessor implements EnvironmentPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(ConfigEncryptProcessor.class);

    /**
     * Shared across calls and instances: every source name met during a run is recorded here,
     * including sources that weren't file-backed or held no listed key, and later runs skip them.
     */
    private static Set<String> propertySourcesSet = new HashSet<>();

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String[] properties = null;

        String encryptPropertiesNameKey = "encrypt.properties";

        // 从环境变量获取要解密的值
        if (null == properties && environment.containsProperty(encryptPropertiesNameKey)) {
            // Entries are split on commas without trimming, so "a.key, b.key" looks up " b.key"
            // with a leading space.
            properties = environment.getProperty(encryptPropertiesNameKey).split(",");
        }

        if (ArrayUtils.isNotEmpty(properties)) {
            MutablePropertySources propertySources = environment.getPropertySources();
            Iterator<PropertySource<?>> propertySourceIterator = propertySources.iterator();
            PropertySource<?> propertySource;
            String sourceName;
            while (propertySourceIterator.hasNext()) {
                propertySource = propertySourceIterator.next();
                sourceName = propertySource.getName();
                if (!propertySourcesSet.contains(sourceName)) {
                    if (propertySource instanceof OriginTrackedMapPropertySource) {
                        // Works on a mutable copy of the source map; the original is left
                        // unchanged and is replaced as a whole below.
                        Map<String, Object> sourceMap = new HashMap<>(((OriginTrackedMapPropertySource) propertySource).getSource());
                        String propertyName;
                        Object propertyValue;
                        Map<String, Object> map = new LinkedHashMap<>();
                        for (String property : properties) {
                            propertyName = property;
                            if (sourceMap.containsKey(propertyName)) {
                                propertyValue = sourceMap.get(propertyName);
                                try {
                                    map.put(propertyName, RSAUtils.decrypt(String.valueOf(propertyValue)));
                                } catch (Exception e) {
                                    log.error("ConfigEncryptProcessor decrypt propertyName {} propertyValue {}", propertyName, propertyValue, e);
                                    // A value that fails to decrypt logs its key and stored value,
                                    // then ends the JVM with status 1.
                                    System.exit(1);
                                }
                            }
                        }

                        // A source holding none of the keys keeps its original object; otherwise
                        // it is replaced under the same name, so its place in the lookup order
                        // stays the same.
                        if (MapUtils.isNotEmpty(map)) {
                            sourceMap.putAll(map);
                            propertySources.replace(sourceName, new OriginTrackedMapPropertySource(sourceName, sourceMap));
                        }
                    }
                }
                propertySourcesSet.add(sourceName);
            }
        }
    }
}
