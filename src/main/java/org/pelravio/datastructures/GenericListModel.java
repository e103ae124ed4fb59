package org.pelravio.datastructures;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

import org.pelravio.util.CollectionUtilities;

public class GenericListModel extends DefaultListModel {

  public GenericListModel() {
    super();
  }

  public GenericListModel(List list) {
    for (int i = 0; i < list.size(); i++)
      addElement(list.get(i));
  }

  /** A convenience method which obtains the elements in the queue and places them into an
      ArrayList. */
  public List getElements() {
    //copy the data into an Object[]
    Object[] elements = toArray();
    //convert the Object[] into an ArrayList
    return CollectionUtilities.toList(elements);
  }

  /** A convenience method for creating a list of objects from the selected indices in
      a DefaultListModel */
  public Object[] createArrayFromList(int[] selectedItemsIndexes, DefaultListModel paramListModel)
  {
    List selectedList = new ArrayList();
    for (int i = 0; i < selectedItemsIndexes.length; i++) {
      // Indexes refer to paramListModel, not to this model; a bad index throws.
      selectedList.add(paramListModel.get(selectedItemsIndexes[i]));
    }
    return selectedList.toArray();
  }

  /** A convenience method for adding items to an unordered list model */
  public void addList(List listToAdd) {
    if (listToAdd != null) {
      for (int i  = 0; i < listToAdd.size(); i++) {
        Object tmpItem = listToAdd.get(i);
        // null elements are skipped
        if(tmpItem != null) {
          addElement(tmpItem);
        }
      }
    }
  }

  /** A convenience method for adding items to an unordered list model */
  public void addArray(Object[] arrayToAdd) {
    // Throws NullPointerException on a null array, unlike addList.
    for (int i  = 0; i < arrayToAdd.length; i++) {

      Object tmpItem = arrayToAdd[i];
      // null elements are skipped
      if(tmpItem != null) {
        addElement(tmpItem);
      }
    }
  }

}
