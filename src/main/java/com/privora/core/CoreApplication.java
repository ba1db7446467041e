/*
 * Boots the Spring application from main with auto-configuration and component scanning, and turns
 * on Spring Retry so that methods annotated with @Retryable are retried.
 */
package com.privora.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;

@SpringBootApplication
@EnableRetry
public class CoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(CoreApplication.class, args);
    }
}
