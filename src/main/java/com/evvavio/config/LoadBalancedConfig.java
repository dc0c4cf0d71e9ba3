/*
 * Provides a RestTemplate bean whose requests go through Spring Cloud's client-side load
 * balancing.
 */
package com.evvavio.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 *负载均衡注入bean
 */
@Configuration
public class LoadBalancedConfig {
	
    @LoadBalanced
    @Bean
    public RestTemplate restTemplate(){
        return new RestTemplate();
    }
}
