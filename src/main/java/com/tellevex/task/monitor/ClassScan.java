/*
 * Turns a dotted package name into a classpath pattern and lets Spring's resolver find every
 * matching .class file. It reads each file's class name without loading the class, then loads it
 * through the resolver's class loader. If listing fails, the result is an empty set; a failure on
 * one file is logged and skipped.
 */
package com.tellevex.task.monitor;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

public class ClassScan {

    private static final Logger LOGGER = LogManager.getLogger(ClassScan.class);

    // Every class in the package and its sub-packages, from class folders and jars.
    public static Set<Class<?>> getClasses(String packageName) {
        Set<Class<?>> result = new HashSet<Class<?>>();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        MetadataReaderFactory readerFactory = new SimpleMetadataReaderFactory(resolver);
        Resource[] resources;
        try {
            resources = resolver.getResources("classpath*:"
                    + ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class");
        } catch (IOException e) {
            LOGGER.error("can not scan package:" + packageName, e);
            return result;
        }
        for (Resource resource : resources) {
            // Stays null when reading the metadata fails, so the log line names the resource
            // instead of a class.
            String className = null;
            try {
                className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
                result.add(ClassUtils.forName(className, resolver.getClassLoader()));
            } catch (Throwable e) {
                LOGGER.error((className == null ? resource : className) + " error.. message is " + e.getMessage());
            }
        }
        return result;
    }
}
