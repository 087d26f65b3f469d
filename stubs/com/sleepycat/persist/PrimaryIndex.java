// Stand-in for the embedded object store's primary index, written for oracle.mof.index: see
// README. It holds the entities of one entity class, and of its subclasses, by primary key.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.model.PrimaryKey;

import java.lang.reflect.Field;
import java.util.TreeMap;

public class PrimaryIndex<PK,E> {

  private final EntityStore m_store;
  final Class<E> m_entityClass;
  final TreeMap<Object,StoredEntity> m_entities;
  private final Field m_keyField;
  private final String m_sequence;

  PrimaryIndex(EntityStore store, Class<E> entityClass, TreeMap<Object,StoredEntity> entities) {
    m_store = store;
    m_entityClass = entityClass;
    m_entities = entities;
    m_keyField = StoredEntity.fields(entityClass).stream()
      .filter(field -> field.isAnnotationPresent(PrimaryKey.class)).findFirst()
      .orElseThrow(() -> new DatabaseException("No primary key in " + entityClass.getName()));
    m_sequence = m_keyField.getAnnotation(PrimaryKey.class).sequence();
  }

  public E get(PK key) throws DatabaseException {
    StoredEntity stored = m_entities.get(key);
    return stored == null ? null : m_entityClass.cast(stored.read());
  }

  /**
   * A key of 0 or null that names a sequence takes the sequence's next number, set into the entity
   * passed; a copy of the entity then replaces any stored under its key.
   */
  public void put(E entity) throws DatabaseException {
    try {
      Object key = m_keyField.get(entity);
      if ((key == null || key instanceof Number && ((Number) key).longValue() == 0)
          && !m_sequence.isEmpty()) {
        key = m_store.nextSequence(m_sequence);
        m_keyField.set(entity, key);
      }
      m_entities.put(key, new StoredEntity(entity));
    } catch (IllegalAccessException e) {
      throw new DatabaseException("Cannot store " + entity.getClass().getName(), e);
    }
  }

  public void delete(PK key) throws DatabaseException {
    m_store.delete(m_entities, key);
  }

  public EntityCursor<E> entities() throws DatabaseException {
    return new EntityCursor<E>(m_entityClass, m_entities.values());
  }

}
