package org.pelravio.dataaccess;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.sql.Timestamp;

/** A class which manages the serialization of java.sql.Timestamps */
public class TimestampPersistenceDelegate extends DefaultPersistenceDelegate
{

  /**
   * Remakes the timestamp from its string form via Timestamp.valueOf
   */
  protected Expression instantiate(Object oldInstance, Encoder out) {
    // Encodes the timestamp as a call to Timestamp.valueOf with its toString form, which valueOf
    // parses back with nanoseconds intact.
    Timestamp timestamp = (Timestamp) oldInstance;
    return new Expression(oldInstance, timestamp.getClass(), "valueOf",
                          new Object[] { timestamp.toString() } );
  }

} // end class
