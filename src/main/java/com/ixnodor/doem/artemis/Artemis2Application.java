/*
 * Starts the Spring Boot application with component scanning, MyBatis mapper scanning, Swagger 2
 * docs, scheduling, config refresh and Dubbo turned on, and also serves as a REST controller. main
 * builds and runs the SpringApplication. It sets the static bootStartFinish flag only after run
 * returns, so code that reads the flag sees false for the whole startup. The Docket bean limits
 * the generated API documentation to handlers in the controller package.
 */
package com.ixnodor.doem.artemis;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@ComponentScan("com.ixnodor.doem.artemis.*")
@MapperScan("com.ixnodor.doem.artemis.server.mapper")
@EnableSwagger2
@EnableScheduling
@RestController
@RefreshScope
@EnableDubbo
public class Artemis2Application {

    /**
     * 使用slf4j
     */
    private static final Logger log = LoggerFactory.getLogger(Artemis2Application.class);

    /**
     * 是否启动完毕
     */
    public static boolean bootStartFinish = false;

    /**
     * The empty mapping answers the application root with fixed text, so a request there shows the
     * web layer is up.
     */
    @RequestMapping("")
    public String test() {
        return "It worked!";
    }

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(Artemis2Application.class);
        application.run(args);
        // This runs only once run has returned, when the context has fully started.
        bootStartFinish = true;
    }


    /**
     * Swagger 2 documentation picks up only handlers under the controller package, with any path
     * accepted inside it.
     */
    @Bean
    public Docket createRestApi() {
        return new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(new ApiInfoBuilder().title("事件中心")
                        .description("事件中心API接口文档")
                        .termsOfServiceUrl("https://www.vendor.example/")
                        .version("1.0")
                        .build())
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.ixnodor.doem.artemis.server.controller"))
                .paths(PathSelectors.any())
                .build();
    }

}
