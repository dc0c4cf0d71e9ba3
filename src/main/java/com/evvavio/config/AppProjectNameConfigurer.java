/*
 * Gives Spring MVC an EvvavioRequestMappingHandlerMapping in place of the default request mapping
 * handler mapping.
 */
package com.evvavio.config;

import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration
@Order(Ordered.HIGHEST_PRECEDENCE)
public class AppProjectNameConfigurer implements WebMvcRegistrations {

  @Override
  public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
    EvvavioRequestMappingHandlerMapping handler = new EvvavioRequestMappingHandlerMapping();
    // Highest precedence makes this mapping be consulted before other handler mappings when a
    // request is matched.
    handler.setOrder(Ordered.HIGHEST_PRECEDENCE);
    return handler;
  }
}
