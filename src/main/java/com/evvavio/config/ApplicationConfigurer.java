/*
 * Adds six project argument resolvers that fill controller method parameters. Also declares the
 * HiddenHttpMethodFilter bean that CharacterEncodingFilterConfig receives for its filter
 * registration.
 */
package com.evvavio.config;

import com.evvavio.resolver.GroupbyParamsResolver;
import com.evvavio.resolver.LoggedUserResolver;
import com.evvavio.resolver.MustShouldResolver;
import com.evvavio.resolver.QueryFilterParamsResolver;
import com.evvavio.resolver.RequestParamsResolver;
import com.evvavio.resolver.UpdateCheckResolver;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.HiddenHttpMethodFilter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class ApplicationConfigurer implements WebMvcConfigurer {

  @Override
  public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
    LoggedUserResolver loggedUserResolver = new LoggedUserResolver();
    RequestParamsResolver requestParamsResolver = new RequestParamsResolver();
    MustShouldResolver mustShouldResolver = new MustShouldResolver();
    GroupbyParamsResolver groupbyParamsResolver = new GroupbyParamsResolver();
    QueryFilterParamsResolver queryFilterParamsResolver = new QueryFilterParamsResolver();
    UpdateCheckResolver updateCheckResolver = new UpdateCheckResolver();
    // Custom resolvers are tried in list order, so when two of these support the same parameter,
    // the earlier one wins.
    resolvers.add(loggedUserResolver);
    resolvers.add(requestParamsResolver);
    resolvers.add(mustShouldResolver);
    resolvers.add(groupbyParamsResolver);
    resolvers.add(queryFilterParamsResolver);
    resolvers.add(updateCheckResolver);
    // The interface default does nothing, so this call leaves the list unchanged.
    WebMvcConfigurer.super.addArgumentResolvers(resolvers);
  }

  @Bean
  public HiddenHttpMethodFilter hiddenHttpMethodFilter() {
    // This filter turns a POST form's _method parameter into the HTTP method Spring sees, such as
    // PUT or DELETE.
    return new HiddenHttpMethodFilter();
  }
}
