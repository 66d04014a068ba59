/*
 * A single static helper that copies a statistics database, definition and data, into memory under
 * a unique name.
 */
package com.renretec.linkserver.spc;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdMemoryBackendFactory;

/**
 * Temporary in-memory copies of statistics databases, used to carry the data over while a
 * database is closed and created again with another definition.
 */
class RrdDbTmp {
  
  private static final String PATH_PREFIX = "tmp-statistics-";
  
  private static final AtomicLong COUNTER = new AtomicLong();
  
  /**
   * An open in-memory database with the definition and the whole state of the given one. Its
   * memory is released when it is closed and no longer referenced (each copy has a backend
   * factory of its own).
   */
  public static RrdDb cloneDb(RrdDb db) throws IOException {
    RrdMemoryBackendFactory factory = new RrdMemoryBackendFactory();
    RrdDef def = db.getRrdDef();
    // The counter gives each copy a distinct path, starting at tmp-statistics-1, even when copies
    // are made from several threads.
    def.setPath(factory.getUri(PATH_PREFIX + COUNTER.incrementAndGet()));
    // The copy must exist with the same definition before copyStateTo fills it with the source's
    // data.
    RrdDb copy = RrdDb.getBuilder().setRrdDef(def).setBackendFactory(factory).build();
    db.copyStateTo(copy);
    return copy;
  }
}
