// Stand-in for the embedded object store's secondary index, written for oracle.mof.index: see
// README. It finds the entities of one class whose field keyName is not null by that field's value,
// in key then primary key order, by scanning the primary index.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SecondaryIndex<SK,PK,E> {

  private final TreeMap<Object,StoredEntity> m_entities;
  private final Class<E> m_type;
  private final String m_keyName;

  SecondaryIndex(TreeMap<Object,StoredEntity> entities, Class<E> type, String keyName) {
    m_entities = entities;
    m_type = type;
    m_keyName = keyName;
  }

  public E get(SK key) throws DatabaseException {
    List<Map.Entry<Object,StoredEntity>> selected = select(key, true, key, true);
    return selected.isEmpty() ? null : m_type.cast(selected.get(0).getValue().read());
  }

  public EntityIndex<PK,E> subIndex(SK key) throws DatabaseException {
    return () -> read(select(key, true, key, true));
  }

  public EntityCursor<E> entities(SK fromKey, boolean fromInclusive, SK toKey,
                                  boolean toInclusive) throws DatabaseException {
    return read(select(fromKey, fromInclusive, toKey, toInclusive));
  }

  /**
   * Each secondary key with the primary key of the first entity that holds it.
   */
  @SuppressWarnings("unchecked")
  public Map<SK,PK> keysIndex() throws DatabaseException {
    TreeMap<SK,PK> keys = new TreeMap<>();
    for (Map.Entry<Object,StoredEntity> entry : select(null, true, null, true)) {
      keys.putIfAbsent((SK) key(entry), (PK) entry.getKey());
    }
    return keys;
  }

  private EntityCursor<E> read(List<Map.Entry<Object,StoredEntity>> selected) {
    return new EntityCursor<E>(m_type, selected.stream().map(Map.Entry::getValue).toList());
  }

  @SuppressWarnings("unchecked")
  private Comparable<Object> key(Map.Entry<Object,StoredEntity> entry) {
    return (Comparable<Object>) entry.getValue().m_values.get(m_keyName);
  }

  /**
   * A null bound leaves that end of the range open.
   */
  private List<Map.Entry<Object,StoredEntity>> select(SK fromKey, boolean fromInclusive, SK toKey,
                                                      boolean toInclusive) {
    ArrayList<Map.Entry<Object,StoredEntity>> selected = new ArrayList<>();
    for (Map.Entry<Object,StoredEntity> entry : m_entities.entrySet()) {
      Comparable<Object> key = key(entry);
      if (key != null && m_type.isAssignableFrom(entry.getValue().m_type)
          && (fromKey == null || key.compareTo(fromKey) > (fromInclusive ? -1 : 0))
          && (toKey == null || key.compareTo(toKey) < (toInclusive ? 1 : 0))) {
        selected.add(entry);
      }
    }
    // The sort is stable, so entries under one key stay in primary key order.
    selected.sort(Comparator.comparing(this::key));
    return selected;
  }

}
