package org.pelravio.event;

import java.util.EventObject;

import org.pelravio.datastructures.IndexedHashMap;

/** 
 * The GenericEvent is a wrapper class to the basic java EventObject class. Instead of providing a convenience class,
 * this class is based on IndexedHashMap, allowing to store arbitrary objects using object keys.
 *
 * <p>
 * This class provides a means of using the component model of J2EE without have to
 * tie the source of the EventObject to the EventListener.
 * </p>
 */

public class GenericEvent extends EventObject {
  /**
   * Never null after construction, so getAttribute and setAttribute do not need their own null
   * check.
   */
  private IndexedHashMap attributesMap;

  public GenericEvent (Object source) {
    super(source);
    init();
  }

  public GenericEvent(Object source, IndexedHashMap attributesMap) {
    super(source);
    init();
    // This replaces the empty map built by init with the caller's map, which is stored by
    // reference rather than copied.
    setAttributesMap(attributesMap);
  }
  

  // Accessors

  public IndexedHashMap getAttributesMap() {
      return attributesMap;
  }

  public Object getAttribute(Object key) {
    return attributesMap.get(key);
  }

  public void setAttributesMap(IndexedHashMap attributesMap) {
      this.attributesMap = attributesMap;
  }
  
  public void setAttribute(Object key, Object attribute) {
    attributesMap.put(key, attribute);
  }

  public void init() {
      attributesMap = new IndexedHashMap();
  }
  
}
