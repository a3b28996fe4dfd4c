/*
 * Boots a Spring Boot application with auto-configuration and component scanning rooted at this
 * package.
 */
package org.ralmemex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：启动数据源和数据库两部分
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
