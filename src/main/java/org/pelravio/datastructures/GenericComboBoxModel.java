/*
 * Backs a combo box with an IndexedHashMap from each shown item to its value, so items keep their
 * list order and a selection can be turned back into its value. The selected item is held apart
 * from the map and is never checked against it. Each change to the items or the selection is sent
 * to the registered listeners as a contents-changed event.
 */
package org.pelravio.datastructures;

import java.util.List;
import java.util.Vector;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A class which represents a generic JComboBoxModel; this is
 *   considered an unbiased approach to maintaining ComboBoxModels, as
 * EmboProCellRenderers require a certain notion of a key and an item
 * value. */
public class GenericComboBoxModel implements MutableComboBoxModel {

  IndexedHashMap itemsToItemValues;
  Object selectedItem;
  Vector listDataListeners;

  public GenericComboBoxModel() {
    init();
  }

  /**
   * Each item is paired with itself, so getSelectedItemValue returns the item itself.
   */
  public GenericComboBoxModel(Vector items) {
    this(items,items);
  }

  public GenericComboBoxModel(Vector items, Vector itemValues) {
    this(new IndexedHashMap(items, itemValues));
  }

  public GenericComboBoxModel(IndexedHashMap itemsToItemValues) {
    // init has to come first, because choosing the first item fires an event through the listener
    // list that init creates.
    init();
    setItemsToItemValues(itemsToItemValues);
  }

  public IndexedHashMap getItemsToItemValues() {
    return itemsToItemValues;
  }

  public List getItems() {
    return itemsToItemValues.getOrderedKeys();
  }

  public Object getSelectedItem() {
    return selectedItem;
  }

  public Object getSelectedItemValue() {
    // This is null when the selected item is not a key in the map, for example after the selected
    // item was removed.
    return itemsToItemValues.get(selectedItem);
  }

  public Object getElementAt(int index) {
    return itemsToItemValues.getKey(index);
  }

  public int getSize() {
    return itemsToItemValues.size();
  }

  public void addElement(Object obj) {
    // The item is also its own value. Adding an item that is already present keeps its position
    // and only replaces its value.
    itemsToItemValues.put(obj,obj);
    fireContentsChanged(0, getSize() - 1);
  }

  public void insertElementAt(Object obj, int index) {
    itemsToItemValues.putAt(obj,obj,index);
    fireContentsChanged(0, getSize() - 1);
  }

  public void removeElement(Object obj) {
    // The selection is left as it is, even when the removed item was the selected one.
    itemsToItemValues.remove(obj);
    fireContentsChanged(0, getSize() - 1);
  }

  public void removeElementAt(int index) {
    itemsToItemValues.removeElementAt(index);
    fireContentsChanged(0, getSize() - 1);
  }

  public void setItemsToItemValues(IndexedHashMap itemsToItemValues) {
    this.itemsToItemValues = itemsToItemValues;
    // With a null or empty map, the previous selection stays.
    if (itemsToItemValues!= null && itemsToItemValues.size() > 0)
      setSelectedItem(itemsToItemValues.getKey(0));
  }

  public void setSelectedItem(Object selectedItem) {
    this.selectedItem = selectedItem;
    // -1 to -1 is how a combo box model reports a new selection.
    fireContentsChanged(-1, -1);
  }

  public void addListDataListener(ListDataListener listDataListener) {
    listDataListeners.addElement(listDataListener);
  }

  /** Tells the listeners, such as a combo box showing this model, of changed items or selection. */
  private void fireContentsChanged(int index0, int index1) {
    ListDataEvent event = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index0, index1);
    for (int i = 0; i < listDataListeners.size(); i++)
      ((ListDataListener) listDataListeners.elementAt(i)).contentsChanged(event);
  }

  public void removeListDataListener(ListDataListener listDataListener) {
    listDataListeners.removeElement(listDataListener);
  }

  public void init() {
      itemsToItemValues = new IndexedHashMap();
      listDataListeners = new Vector();
  }

  /**
   * The copy shares this model's map, so item changes made through either model show in both. The
   * copy starts with no listeners and selects the first item.
   */
  public GenericComboBoxModel getCopy() { //send a copy of the model
    GenericComboBoxModel theCopy = new GenericComboBoxModel(getItemsToItemValues());
    return theCopy;
  }

  public String toString() {
    StringBuffer modelString = new StringBuffer();
    modelString.append("Generic Combo Box Model: \n");
    modelString.append("selected = ["+selectedItem+"]\n");
    List items = itemsToItemValues.getOrderedKeys();
    List values = itemsToItemValues.getOrderedValues();
    for (int i = 0; i < items.size(); i++) {
      modelString.append("\t["+items.get(i)+"]");
      modelString.append("["+values.get(i)+"]\n");
    }
    modelString.append("\n");
    return modelString.toString();
  }

}
