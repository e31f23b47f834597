/*
 * Spring configuration bean that injects alert.message.option.key.count (default 0) and copies it
 * into a static field after injection, for AlertMessageBaseMap to read.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class AlertMessageConfig {

    @Value("${alert.message.option.key.count:0}")
    private int optionKeyCount;

    public static int OPTION_KEY_COUNT;

    @PostConstruct
    public void init() {
        OPTION_KEY_COUNT = optionKeyCount;
    }

}
