/*
 * Extends HashMap with a parallel list of keys, so entries can be read by position as well as by
 * key. put appends a key the first time it is seen, putAt inserts a key at an index, and remove
 * drops a key from both the list and the map, keeping the two in step. The two-list constructor
 * pairs keys and values by index, and it works whether keys or values are supplied first.
 */
package org.pelravio.datastructures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.CollectionUtilities;

public class IndexedHashMap extends HashMap
{

  private static Log log = LogFactory.getLog(IndexedHashMap.class);

  private List keys;

  public IndexedHashMap()
  {
    initMap();
  }


  public IndexedHashMap(List orderedKeys, List orderedValues)
  {
    initMap();
    setOrderedKeys(orderedKeys);
    setOrderedValues(orderedValues);
  }


  public void clear() {
    keys.clear();
    super.clear();
  }


  public Object elementAt(int index)
  {
    Object key = keys.get(index);
    return(get(key));
  }


  public List getOrderedKeys()
  {
    return keys;
  }


  /**
   * An out-of-range index gives null instead of throwing, unlike elementAt, which reads the list
   * directly.
   */
  public Object getKey(int index)
  {
    if ((index < keys.size()) && (index > -1)) {
      return keys.get(index);
    }
    else {
      return null;
    }
  }


  public Object getValue(int index)
  {
    return get(getKey(index));
  }


  public int indexOf(Object key)
  {
    return keys.indexOf(key);
  }


  public List getOrderedValues()
  {
    List orderedValues = new ArrayList();
    for (int i = 0; i < keys.size(); i++) {
      orderedValues.add(get(keys.get(i)));
    }
    return orderedValues;
  }


  /**
   * A repeated key keeps its original position; only its value changes.
   */
  public Object put(Object key, Object value)
  {
    if (!keys.contains(key)) {
      keys.add(key);
    }
    return super.put(key, value);
  }


  public Object putAt(Object key, Object value, int index)
  {
    if (!keys.contains(key)) {
      // Inserts the key at that position, moving the keys from there on one place up.
      keys.add(index, key);
    }
    return super.put(key, value);
  }


  public Object remove(Object key)
  {
    keys.remove(key);
    return super.remove(key);
  }


  public Object removeElementAt(int index)
  {
    Object key = keys.get(index);
    return(remove(key));
  }


  /**
   * Only the order list is swapped. Map entries whose keys are missing from the new list stay in
   * the map but can no longer be reached by index.
   */
  public void replaceKeys(List keys)
  {
    this.keys = keys;
  }


  /**
   * If values are already present, setOrderedValues stored them under Integer indexes, so each one
   * is moved to its real key. Values [a, b] sit as {0=a, 1=b}, and keys [x, y] then turn them into
   * {x=a, y=b}, with the index keys removed from both the map and the list. With an empty map, the
   * given list is adopted as the key order.
   */
  public void setOrderedKeys(List orderedKeys)
  {
    boolean valuesSetBeforeKeys = false;
    if (size() > 0) {
      valuesSetBeforeKeys = true;
    }
    if (valuesSetBeforeKeys) {
      for (int i = 0; i < orderedKeys.size(); i++) {
        Object tmpIntKey = new Integer(i);
        Object tmpKey = orderedKeys.get(i);
        Object tmpValue = get(tmpIntKey);
        put(tmpKey, tmpValue);
        remove(tmpIntKey);
      }
    }
    else {
      keys = orderedKeys;
    }
  }


  public void setOrderedValues(List values)
  {
    // A position with no key yet gets an Integer index as a placeholder, which setOrderedKeys
    // later replaces.
    for (int i = 0; i < values.size(); i++) {
      Object tmpKey = getKey(i);
      Object tmpValue = values.get(i);
      if (tmpKey == null) {
        put(new Integer(i), tmpValue);
      }
      else {
        put(tmpKey, tmpValue);
      }
    }
  }


  public void initMap()
  {
    keys = new ArrayList();
  }


  public IndexedHashMap getCopy() throws WrappedException
  {
    IndexedHashMap copyMap = null;
    try {
      List copyKeys = CollectionUtilities.cloneList(keys);
      List copyValues = CollectionUtilities.cloneList(getOrderedValues());
      copyMap = new IndexedHashMap(copyKeys, copyValues);
    }
    catch (Exception e) {
      throw new WrappedException("IndexedHashMap.UnableToGetCopy", e);
    }
    return copyMap;
  }


  /**
   * This follows the hash order of the key set, not the insertion order kept in the list.
   */
  public Iterator keys()
  {
     return keySet().iterator();
  }


  public boolean hasKey(Object key)
  {
    // Checks the ordered key list, which can differ from the map after replaceKeys.
    return contains(key);
  }


  public boolean contains(Object key)
  {
    return keys.contains(key);
  }


  public String toString()
  {
    StringBuffer strToReturn = new StringBuffer("IndexedHashMap:\n");
    List orderedKeys = getOrderedKeys();
    List orderedValues = getOrderedValues();
    for (int i = 0; i < orderedKeys.size(); i++) {
      strToReturn.append("[").append(orderedKeys.get(i)).append("]");
      strToReturn.append(" [").append(orderedValues.get(i)).append("]\n");
    }
    return strToReturn.toString();
  }


  /**
   * Shows insertion order next to hash order. After key2 is removed, key4 goes to the end of the
   * ordered list.
   */
  public static void main(String[] args) {
    IndexedHashMap theMap = new IndexedHashMap();

    theMap.put("key1", "value1");
    theMap.put("key2", "value2");
    theMap.put("key3", "value3");

    log.info("theMap = " + theMap);
    log.info("Unordered Keys:");

    for (Iterator keys = theMap.keys(); keys.hasNext();) {
      String tmpKey = (String)keys.next();
      log.info("tmpKey = " + tmpKey);
    }

    theMap.remove("key2");
    theMap.put("key4", "value4");

    log.info("theMap = " + theMap);
    }

} // end class IndexedHashMap
