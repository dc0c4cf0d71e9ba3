/*
 * Finds class names under a package on the classpath and passes each loaded class to a subclass's
 * dealClass. Names are gathered first from file-system directories, by walking them recursively,
 * and from jar connections, by filtering entries on the package path, into one ordered set. Only
 * after gathering is each class loaded without running static initializers. An error while
 * enumerating resources aborts the whole scan with IllegalStateException, while a class that fails
 * to load is skipped.
 */
package com.evvavio.util;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 扫描类路径上一个包（含子包）中的所有类，目录和 jar 中的都扫描，每个类调用一次 dealClass。
 * 类只加载不初始化；加载失败的类跳过。
 */
public abstract class PackageScanner {

    /**
     * 处理扫描到的一个类
     */
    public abstract void dealClass(Class<?> beanClass);

    /**
     * 扫描 basePackage（如 com.evvavio）；为 null 或空串时扫描类路径上的所有目录
     */
    public void packageScanner(String basePackage) {
        // "com.evvavio" becomes the resource path "com/evvavio"; a null package becomes "", which
        // makes getResources return classpath roots.
        String path = null == basePackage ? "" : basePackage.replace('.', '/');
        // The context loader is preferred so classes visible to the running application are found;
        // the class's own loader is the fallback.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (null == loader) {
            loader = PackageScanner.class.getClassLoader();
        }
        // The set merges duplicate names from roots that contain the same package and keeps
        // discovery order.
        Set<String> classNames = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The URL path is percent-decoded so a directory whose path contains encoded
                    // characters such as spaces can be opened.
                    File dir = new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name()));
                    // Names found in the directory are prefixed with "com.evvavio." so they become
                    // fully qualified.
                    scanDir(dir, path.isEmpty() ? "" : basePackage + ".", classNames);
                } else {
                    URLConnection conn = url.openConnection();
                    // Only jar connections are scanned; other protocols are ignored.
                    if (conn instanceof JarURLConnection) {
                        scanJar(((JarURLConnection) conn).getJarFile(), path, classNames);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("扫描包 " + basePackage + " 失败", e);
        }
        for (String name : classNames) {
            Class<?> c;
            try {
                // Passing false keeps static initializers from running; catching Throwable also
                // skips linkage errors such as NoClassDefFoundError.
                c = Class.forName(name, false, loader);
            } catch (Throwable e) {
                continue;
            }
            dealClass(c);
        }
    }

    private void scanDir(File dir, String prefix, Set<String> classNames) {
        File[] files = dir.listFiles();
        if (null == files) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                scanDir(f, prefix + name + ".", classNames);
            } else if (name.endsWith(".class")) {
                // Strips the six-character ".class" suffix; nested classes such as "A$B" are
                // included.
                classNames.add(prefix + name.substring(0, name.length() - 6));
            }
        }
    }

    private void scanJar(JarFile jar, String path, Set<String> classNames) {
        // The trailing slash keeps "com/evvavio" from matching entries under "com/evvaviox/".
        String prefix = path.isEmpty() ? "" : path + "/";
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (name.startsWith(prefix) && name.endsWith(".class") && !name.startsWith("META-INF/")) {
                classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
            }
        }
    }
}
