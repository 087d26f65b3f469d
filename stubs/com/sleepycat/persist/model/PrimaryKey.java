// Stand-in for the embedded object store's annotation, written for oracle.mof.index: see README.
// Marks the field that keys an entity; a named sequence fills a key of 0 or null on put.
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
  String sequence() default "";
}
