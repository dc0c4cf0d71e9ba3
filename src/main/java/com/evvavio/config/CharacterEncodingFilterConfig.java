/*
 * Registers a servlet filter that applies UTF-8 character encoding. The registration is first
 * built around the injected HiddenHttpMethodFilter, but setFilter replaces it with the encoding
 * filter.
 */
package com.evvavio.config;

import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.HiddenHttpMethodFilter;

@Configuration
public class CharacterEncodingFilterConfig {

  @Bean
  public FilterRegistrationBean<Filter> registration(HiddenHttpMethodFilter filter) {
    FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>(filter);
    CharacterEncodingFilter cef =
        new CharacterEncodingFilter(StandardCharsets.UTF_8.toString(), true);
    registration.setFilter(cef);
    return registration;
  }
}
