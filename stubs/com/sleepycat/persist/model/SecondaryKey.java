// Stand-in for the embedded object store's annotation, written for oracle.mof.index: see README.
// Marks a field that a secondary index keys on; with a related entity, the field holds that
// entity's primary key and onRelatedEntityDelete says what deleting that entity does.
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SecondaryKey {
  Relationship relate();
  Class<?> relatedEntity() default void.class;
  DeleteAction onRelatedEntityDelete() default DeleteAction.ABORT;
}
