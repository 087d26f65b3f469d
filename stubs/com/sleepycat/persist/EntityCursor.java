// Stand-in for the embedded object store's cursor, written for oracle.mof.index: see README.
// A snapshot of the entities, read from the store when it was opened; close() ends it.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EntityCursor<V> implements Iterable<V> {

  private List<V> m_entities;

  EntityCursor(Class<V> type, Collection<StoredEntity> stored) throws DatabaseException {
    m_entities = new ArrayList<>();
    for (StoredEntity entity : stored) {
      m_entities.add(type.cast(entity.read()));
    }
  }

  @Override
  public Iterator<V> iterator() {
    return m_entities.iterator();
  }

  public void close() throws DatabaseException {
    m_entities = Collections.emptyList();
  }

}
