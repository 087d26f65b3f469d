// Stand-in for the embedded object store, written for oracle.mof.index: see README.
// One stored entity: its class and a copy of the values of its persistent fields.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class StoredEntity implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final HashMap<Class<?>,List<Field>> FIELDS = new HashMap<>();

  final Class<?> m_type;
  final HashMap<String,Object> m_values = new HashMap<>();

  StoredEntity(Object entity) throws DatabaseException {
    m_type = entity.getClass();
    try {
      for (Field field : fields(m_type)) {
        m_values.put(field.getName(), field.get(entity));
      }
    } catch (IllegalAccessException e) {
      throw new DatabaseException("Cannot store " + m_type.getName(), e);
    }
  }

  /**
   * A new object of the stored class, made with its no-argument constructor, so that its transient
   * fields start afresh, with the stored values set.
   */
  Object read() throws DatabaseException {
    try {
      Constructor<?> constructor = m_type.getDeclaredConstructor();
      constructor.setAccessible(true);
      Object entity = constructor.newInstance();
      for (Field field : fields(m_type)) {
        field.set(entity, m_values.get(field.getName()));
      }
      return entity;
    } catch (ReflectiveOperationException e) {
      throw new DatabaseException("Cannot read " + m_type.getName(), e);
    }
  }

  /**
   * The fields of the whole class chain that are neither static nor transient.
   */
  static synchronized List<Field> fields(Class<?> type) {
    List<Field> fields = FIELDS.get(type);
    if (fields == null) {
      fields = new ArrayList<>();
      for (Class<?> c = type; c != null; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
            field.setAccessible(true);
            fields.add(field);
          }
        }
      }
      FIELDS.put(type, fields);
    }
    return fields;
  }

}
