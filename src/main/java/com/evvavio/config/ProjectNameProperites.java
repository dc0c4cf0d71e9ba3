/*
 * Spring component holding the three path segments read from configuration, with Lombok @Data
 * accessors.
 */
package com.evvavio.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 服务路径 /{project}/{version}/{module} 的配置（project、version、module），未配置时为 null
 */
@Data
@Component
public class ProjectNameProperites {

    /**
     * The #{null} default makes a missing property null instead of failing startup.
     */
    @Value("${project:#{null}}")
    private String project;

    @Value("${version:#{null}}")
    private String version;

    @Value("${module:#{null}}")
    private String module;
}
