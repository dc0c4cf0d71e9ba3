/*
 * Spring calls setApplicationContext once this configuration bean is created, and the context is
 * handed to ApplicationContextHelp's static setter so code outside the container can reach it.
 */
package com.evvavio.config;

import com.evvavio.util.ApplicationContextHelp;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationContextHelpConfig implements ApplicationContextAware {
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    ApplicationContextHelp.setApplicationContext(applicationContext);
  }
}
