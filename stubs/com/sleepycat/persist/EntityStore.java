// Stand-in for the embedded object store, written for oracle.mof.index: see README.
// It keeps every entity in memory and writes the whole store, sequences included, to one file in
// the environment's folder on sync() and close(), reading it back when a store of the same name is
// opened there again.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EntityStore {

  private final File m_file;
  /**
   * The last number that each named sequence gave.
   */
  private HashMap<String,Long> m_sequences = new HashMap<>();
  /**
   * The entities of each entity class, by class name, then by primary key.
   */
  private HashMap<String,TreeMap<Object,StoredEntity>> m_entities = new HashMap<>();

  @SuppressWarnings("unchecked")
  public EntityStore(Environment env, String storeName, StoreConfig config)
      throws DatabaseException {
    m_file = new File(env.getHome(), storeName + ".store");
    if (m_file.exists()) {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(m_file))) {
        m_sequences = (HashMap<String,Long>) in.readObject();
        m_entities = (HashMap<String,TreeMap<Object,StoredEntity>>) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
        throw new DatabaseException("Cannot read " + m_file, e);
      }
    }
  }

  public <PK,E> PrimaryIndex<PK,E> getPrimaryIndex(Class<PK> primaryKeyClass, Class<E> entityClass)
      throws DatabaseException {
    return new PrimaryIndex<PK,E>(this, entityClass,
        m_entities.computeIfAbsent(entityClass.getName(), name -> new TreeMap<>()));
  }

  public <SK,PK,E> SecondaryIndex<SK,PK,E> getSecondaryIndex(PrimaryIndex<PK,E> primaryIndex,
      Class<SK> keyClass, String keyName) throws DatabaseException {
    return new SecondaryIndex<SK,PK,E>(primaryIndex.m_entities, primaryIndex.m_entityClass,
        keyName);
  }

  public <SK,PK,E1,E2 extends E1> SecondaryIndex<SK,PK,E2> getSubclassIndex(
      PrimaryIndex<PK,E1> primaryIndex, Class<E2> entitySubclass, Class<SK> keyClass,
      String keyName) throws DatabaseException {
    return new SecondaryIndex<SK,PK,E2>(primaryIndex.m_entities, entitySubclass, keyName);
  }

  public void sync() throws DatabaseException {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_file))) {
      out.writeObject(m_sequences);
      out.writeObject(m_entities);
    } catch (IOException e) {
      throw new DatabaseException("Cannot write " + m_file, e);
    }
  }

  public void close() throws DatabaseException {
    sync();
  }

  Long nextSequence(String name) {
    return m_sequences.merge(name, 1L, Long::sum);
  }

  /**
   * Deletes the entity under key with every entity that refers to it through a CASCADE key, and so
   * on down. An entity that refers to one of them through an ABORT key refuses the whole delete,
   * and nothing is removed. A key refers to a deleted entity when its related entity class is the
   * deleted entity's class or a superclass of it.
   */
  void delete(TreeMap<Object,StoredEntity> entities, Object key) throws DatabaseException {
    StoredEntity deleted = entities.get(key);
    if (deleted == null) {
      return;
    }
    record Reference(Map.Entry<Object,StoredEntity> referrer, SecondaryKey secondaryKey) {}
    HashMap<Object,List<Reference>> references = new HashMap<>();
    for (TreeMap<Object,StoredEntity> stored : m_entities.values()) {
      for (Map.Entry<Object,StoredEntity> entry : stored.entrySet()) {
        for (Field field : StoredEntity.fields(entry.getValue().m_type)) {
          SecondaryKey secondaryKey = field.getAnnotation(SecondaryKey.class);
          Object value = entry.getValue().m_values.get(field.getName());
          if (secondaryKey != null && value != null) {
            references.computeIfAbsent(value, v -> new ArrayList<>())
              .add(new Reference(entry, secondaryKey));
          }
        }
      }
    }
    ArrayList<Map.Entry<Object,StoredEntity>> doomed = new ArrayList<>();
    doomed.add(Map.entry(key, deleted));
    HashSet<StoredEntity> doomedEntities = new HashSet<>(List.of(deleted));
    for (int i = 0; i < doomed.size(); i++) {
      Map.Entry<Object,StoredEntity> next = doomed.get(i);
      for (Reference reference : references.getOrDefault(next.getKey(), List.of())) {
        SecondaryKey secondaryKey = reference.secondaryKey();
        if (!secondaryKey.relatedEntity().isAssignableFrom(next.getValue().m_type)) {
          continue;
        }
        if (secondaryKey.onRelatedEntityDelete() == DeleteAction.ABORT) {
          throw new DatabaseException(reference.referrer().getValue().m_type.getName() + " "
              + reference.referrer().getKey() + " still refers to " + next.getKey());
        }
        if (doomedEntities.add(reference.referrer().getValue())) {
          doomed.add(reference.referrer());
        }
      }
    }
    for (TreeMap<Object,StoredEntity> stored : m_entities.values()) {
      stored.values().removeIf(doomedEntities::contains);
    }
  }

}
