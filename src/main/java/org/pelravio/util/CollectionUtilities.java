package org.pelravio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

/**
 * CollectionUtilities.java
 * <p>
 * Utility class to manipulate different types
 * of collection objects
 */
public class CollectionUtilities {
	
	/*
	 * Logging
	 */
	private static Log log = LogFactory.getLog(CollectionUtilities.class);

	/**
	 * Adds the mapToAdd keys and values to mainMap.
	 * Not a simple overlay, but preserving order
	 * of both maps.
	 * <p>
	 * @param  mainMap - the object to put the added map
	 * @param  mapToAdd - the map that will be added to mainMap
	 * @return  void
	 */
	public static void addIndexedHashMaps(IndexedHashMap mainMap, IndexedHashMap mapToAdd) {

		//  Copy mapToAdd of strings to the mainMap
		List mapToAddKeys = mapToAdd.getOrderedKeys();
		// Keys are copied in mapToAdd's order. A key already in mainMap gets mapToAdd's value.
		for (int i=0;i<mapToAddKeys.size();i++) {
			Object tmpKey = mapToAddKeys.get(i);
			Object tmpValue = mapToAdd.get(tmpKey);
			mainMap.put(tmpKey, tmpValue);
		}
		return;
	}
	
	
	/**
	 * 
	 * Adds list to mainList
	 * 
	 * @param mainList
	 * 		The main list
	 * @param listToAdd
	 * 		The list to be inserted into the mainList
	 * @return List
	 * 		The mainList plus the list
	 */
	 public static List addLists(List mainList, List listToAdd) {
		 // This modifies mainList in place and returns the same instance. It fails if mainList is
		 // a fixed-size list such as the one from toList(Object[]).
		 mainList.addAll(listToAdd);
		 return mainList;
	 }
	
    /**
     * Build a deliminated String from an array of strings
     * @param strArray array of strings
     * @param delimeter char that delimits the elements of the String
     * @return String of the strArray
     */
    public static String buildDeliminatedStrFromArray(String[] strArray, String delimeter) {
        return buildDeliminatedStrFromCollection(CollectionUtilities.toList(strArray), delimeter);
    }

    
 
	/**
     * Build a deliminated String from a collection of objects
  	 * considers each object's default toString() method to build
  	 * the deliminated string
  	 * <p>
     * @param collection a collection of objects
     * @param delimeter char that delimits the elements of the String
     * @return String of the collection
     */
    public static String buildDeliminatedStrFromCollection(Collection collection, String delimeter) {
    	Iterator iterator = collection.iterator();
      	return buildDeliminatedStrFromIterator(iterator, delimeter);
    }

    /**
     * Build a deliminated String from a Iterator object
     * @param iterator an iterator object with elements
     * @param delimeter char that delimits the elements of the String
     * @return String of the collection
     */
    public static String buildDeliminatedStrFromIterator(Iterator iterator, String delimeter) {

    	//  Iterate over the list and build a deliminated string
    	StringBuffer deliminatedStr = new StringBuffer();
    	// The delimiter goes between elements only, never before the first or after the last. An
    	// empty iterator gives "".
    	boolean first = true;
    	while (iterator.hasNext()) {
    		//  If we have multiple entries then we have to use a deliminator
    		//  otherwise we'll just append the stringbuffer since its a single entry
    		if (!first) {
    			deliminatedStr.append(delimeter);
    		}else {
    			first = false;
    		}
    		// A null element throws NullPointerException here.
    		deliminatedStr.append(iterator.next().toString());
    	}
    	return deliminatedStr.toString();
    }
    
    /**
     * Build a deliminated String from a Enumeration object
     * @param enumeration an enumeration object with elements
     * @param delimeter char that delimits the elements of the String
     * @return String of the collection
     */
    public static String buildDeliminatedStrFromEnum(Enumeration enumeration, String delimeter) {

    	//  Iterate over the list and build a deliminated String table string
    	StringBuffer deliminatedStr = new StringBuffer();
    	boolean first = true;
    	while (enumeration.hasMoreElements()) {
    		//  If we have multiple entries then we have to use a deliminator
    		//  otherwise we'll just append the stringbuffer since its a single entry
    		if (!first) {
    			deliminatedStr.append(delimeter);
    		}else {
    			first = false;
    		}
    		deliminatedStr.append(enumeration.nextElement().toString());
    	}
    	return deliminatedStr.toString();
    }
    
	
    /**
     *  Builds a string as follows
     *  
     *  (a, b, c, ..., n)
     *  
     *  Format for delimited string is 
     *  <startMarker>str1<delimeter>str2<delimeter>str3...<endMarker>
     *  
     *  	example (a, b, c)			
     *  	startMarker is "("
     *  	endMarker is ")"
     *  	delimeter is ", " 
     *  	[1, 2, 3]
     *  	startMarker is "["
     *  	endMarker is "]"
     *  	delimeter is ", " 
     *
     * @param list
     * @param startMarker
     * @param endMarker
     * @param delimeter
     * @return
     */
    public static String buildDeliminatedStrWithMarkers(List list, String startMarker, String endMarker, String delimeter) {

    	//  Build string result
    	StringBuffer results = new StringBuffer();
    	
		//  Add the startMarker
		results.append(startMarker);
    		
    	//  Add the list as a delimeted string
		results.append(buildDeliminatedStrFromCollection(list, delimeter));
		
		//  Apend the endMarker
		results.append(endMarker);
	   	
    	return results.toString();
    }
    
    /**
     * Build a well formed str delimited with startMarker and endMarker
     * example ["1", "2", "3"]
     */
    public static String buildDeliminatedStrWithMarkers(Object[] objectArray, String startMarker, String endMarker, String delimeter) {
    	return buildDeliminatedStrWithMarkers(CollectionUtilities.toList(objectArray), startMarker,  endMarker,  delimeter);
    }
    
    /**
	 * Pad a list with empty strings up to the specified length
	 * 
	 * @param originalList
	 * 		The original list
	 * @param padToLength
	 * 		The new list whose size will be the padToLength param
	 * 
	 * @return List
	 * 		The padded list
	 */
    public static List buildPaddedList(List originalList, int padToLength) {
    	List paddedList;
    	if (originalList != null) {
    		// Padding happens only on a shorter list, and then into a copy. A list already long
    		// enough, or null, is returned as the same instance, so callers must not assume a
    		// fresh list.
    		if (originalList.size() < padToLength) {
    			//  clone the original list
    			paddedList = CollectionUtilities.cloneList(originalList);
    			
    			// The bound uses originalList's size, which stays fixed while paddedList grows, so
    			// exactly padToLength minus size empty strings are added.
    			for (int i=0;i<(padToLength-originalList.size()); i++) {
    				paddedList.add("");
    			}
    		}else {
    			paddedList = originalList;
    		}
    	}else {
    		paddedList = originalList;
    	}
    	return paddedList;
    }
    
    /**
     * Find the list index of the partialString
     * <p>
     * Unlike contains() which requires an exact match, this
     * will return the index of the item in the stringList that
     * contains the partialString
     * <p>
     * Returns -1 if not found
     */
    public static int containsLikeIndex(List stringList, String partialString) {

    	int likeIndex = -1;
    	// Only the first match is returned. Non-String elements cause a ClassCastException, and a
    	// null element causes a NullPointerException.
    	for (int i=0;i<stringList.size();i++) {
    		String tmpStr =  (String) stringList.get(i);
    		int index = tmpStr.indexOf(partialString);
    		if (index != -1) {
    			likeIndex = i;
    			break;
    		}
    	}
    	return likeIndex;
    }

    /**
     * Split a string with a reg-ex delimeter into a list
     * 
     * @param string
     * 		The string to be split
     * @param delimeterRegEx
     * 		The regular expression delimeter
     * @return List
     * 		The split string
     */
    public static List split(String string, String delimeterRegEx) {
    	// The result is fixed-size and backed by the split array, so add and remove throw.
    	// Trailing empty strings are dropped by String.split.
    	return java.util.Arrays.asList(string.split(delimeterRegEx));
    }
    
	
    /**
     * Removes from the list array of itemstToDelete
     */
    public static void removeArrayfromList(Object[] itemsToDelete, List list) {
    	// Every occurrence of each item is removed, not just one.
    	list.removeAll(java.util.Arrays.asList(itemsToDelete));
    }

    /**
     * Get a unique list - removes duplicates
     */
    public static List getUniqueList(List originalList) {
    	// Scanning from the end keeps the first occurrence of each value and keeps the indexes
    	// below i valid after a removal. It is quadratic because of indexOf.
    	List uniqueList = cloneList(originalList);
    	for (int i=(uniqueList.size()-1);i>=0;i--) {
    		Object tmpObj = uniqueList.get(i);
    		//  An earlier occurrence means this one is a duplicate
    		if (uniqueList.indexOf(tmpObj) != i) {
    			uniqueList.remove(i);
    		}
    	}
    	return uniqueList;
    }
    
    /**
     * Inserts objectToInsert to the list
     */
    public static List insertArrayToList(Object[] itemsToInsert, List list) {
    	list.addAll(java.util.Arrays.asList(itemsToInsert));
    	return list;
    }

    /** MergeSort on a List of objects which implement Comparable
     * The objects in the List must implement the compareTo(Object) method,
     * and the Comparable interface.
     * Arguments: <b> list </b> - the list to sort.  This list must only
     * contain objects which implement the Comparable interface.
     * <b> i </b> and <b> k </b> are the indexes of the first and last
     * elements of the block to sort within the list, respectively.
     * <b> ascending </b> is "true" if the list is to be sorted in ascending
     * order, or "false" if the list is to be sorted in descending order.
     */
    public static void mergeSortComparable(List list, int i, int k, boolean ascending) {
      
      // The caller must pass i <= k. Calling it with k = -1 for an empty list recurses without
      // end.
      if (i==k)
        return;
      else {
        
        int n = k - i + 1;
        // Example: i=0 and k=4 give j=2, so the halves are 0..2 and 3..4. m2 starts at j-i+1 = 3
        // in working.
        int j = (i + k) / 2;
        
        /* divide the list in half and recursively call this function
        to sort each half */
        mergeSortComparable(list, i, j, ascending);
        mergeSortComparable(list, j + 1, k, ascending);
        
        
        /* Now create a temporary vector
        * which will be used as the working array */
        Vector working = new Vector();
        for (int l = 0; l < n; l++) {
            working.addElement(list.get(i+l));
        }   
        
        /* Now merge the two halves of the list
        * using a single loop */
        int m1 = 0, m2 = j - i + 1;
        for (int l = 0; l < n; l++) {
          
          // Offsets in working are relative to i, so the first half is 0..j-i and the second half
          // is j-i+1..k-i.
          if (m2 > k - i)       
            // If second half all used, get from first half
            list.set(l + i, working.elementAt(m1++));
          else if ( m1 > j - i) 
            //If first half all used, get from second half
            list.set(l + i, working.elementAt(m2++));
          else {
            // Else compare the two values,
            // Add the smaller/larger to list
            if (ascending) {
              // On ties the element from the first half is taken, so equal elements keep their
              // order. The sort is stable in both directions.
              if ( ((Comparable) working.elementAt(m1)).compareTo(working.elementAt(m2)) > 0 ) 
                list.set(l + i, working.elementAt(m2++));
              else 
                list.set(l + i, working.elementAt(m1++));
            } else {
              if ( ((Comparable) working.elementAt(m1)).compareTo(working.elementAt(m2)) < 0 ) 
                list.set(l + i, working.elementAt(m2++));
              else 
                list.set(l + i, working.elementAt(m1++));
            }
          }
        } 
      }
    } // end mergeSort method
    
    /** MergeSort for integers
     * Arguments: <b> a </b> - the array of elements to sort.  This array
     * contains only integers.
     * <b> i </b> and <b> k </b> are the indexes of the first and last
     * elements of the block to sort within the array, respectively.
     * <b> ascending </b> is "true" if the array is to be sorted in ascending
     * order, or "false" if the list is to be sorted in descending order.
     */
    public static void mergeSortInt(int a[], int i, int k, boolean ascending) {
      
      if (i==k) {
        return;
      } else {
        
        //Create local variables
        //n is length, j is midpoint
        int n, j;
        n = k - i + 1;
        j = (i + k) / 2;
        
        /* divide the list in half and recursively call this function
        to sort each half */
        mergeSortInt(a, i, j, ascending);
        mergeSortInt(a, j + 1, k, ascending);
        
        
        /* Now create a temporary array
        * which will be used as the working array */
        int[] working;
        working = new int[n];
        for (int l = 0; l < n; l++) {
            working[l] = a[i+l];
        }   
        
        /* Now merge the two halves of the list
        * using a single loop */
        int m1 = 0, m2 = j - i + 1;
        for (int l = 0; l < n; l++) {
          if (m2 > k - i)       
            //If second half all used, get from first half
            a[l + i] = working[m1++];
          else if ( m1 > j - i) 
            //If first half all used, get from second half
            a[l + i] = working[m2++];
          else {
            // Else compare the two values,
            //add the smaller/larger to list
            if (ascending) {
              // On equal values the first half is taken, which makes the sort stable.
              if (working[m1] > working[m2]) 
                a[l + i] = working[m2++];
              else 
                a[l + i] = working[m1++];
            } else {
              if (working[m1] < working[m2]) 
                a[l + i] = working[m2++];
              else 
                a[l + i] = working[m1++];
            }
          }
        }   
      } 
    } // end mergeSort method

    
    /**
     * Sort a hashtable on its keys
     * <p>
     * @param  hashtableToSort the hashtable to sort
     * @return IndexedHashMap the sorted indexedhashmap
     */
    public static IndexedHashMap sortHashtable(Hashtable hashtableToSort, boolean ascending) {
      Vector keys = new Vector(hashtableToSort.keySet());
      
      // Now sort the set of keys
      
      Vector sortedKeys = sortVector(keys, ascending);
      
      IndexedHashMap sortedHashMap = new IndexedHashMap();
      
      //  Copy the entries into the map in sorted key order
      for (int i = 0; i < sortedKeys.size(); i++) {
         // Keys and values must be Strings, or these casts throw ClassCastException.
         String tmpKey = (String) sortedKeys.elementAt(i);
         String tmpValue = (String) hashtableToSort.get(tmpKey);
         sortedHashMap.put(tmpKey, tmpValue);
      }
            
      return sortedHashMap;
    }


    /**
     * Sort a IndexedHashMap on its keys
     * <p>
     * @param  indexedHashMapToSort	the hashtable to sort
     * @return IndexedHashMap the sorted indexedhashmap
     */
    public static IndexedHashMap sortIndexedHashMap(IndexedHashMap indexedHashMapToSort, boolean ascending) {
      IndexedHashMap sortedHashMap = null;
      
      try {
	      List keys = indexedHashMapToSort.getOrderedKeys();
	      
	      // Now sort the list of keys
	      List sortedKeys = sortList(keys, ascending);
	      
		
	      //  Copy the original and replace the keys with the sorted keys
	      sortedHashMap = indexedHashMapToSort.getCopy();
	      // The copy keeps its entries. Only the key order is replaced by the sorted order.
	      sortedHashMap.replaceKeys(sortedKeys);
      }catch(WrappedException we) {
    	  //  won't happen, return the original
    	  sortedHashMap = indexedHashMapToSort;
      }
            
      return sortedHashMap;
    }
    
	public static Vector sortVector(Vector vectorToSort, boolean ascending) {
		  
		// sortList sorts in place and returns the same object, so this cast cannot fail.
		return (Vector)sortList(vectorToSort, ascending);
		
	}
    

	//  Return an array list
	public static ArrayList sortArrayList(ArrayList arrayListToSort, boolean ascending) {
		return (ArrayList)sortList(arrayListToSort, ascending);
	}

	/**
	 * Sorts the list in place with a merge sort, if its first and last
	 * elements are Comparable; otherwise the list is left as it is
	 * 
	 * @param listToSort
	 * @param ascending
	 * @return List
	 */
	public static List sortList(List listToSort, boolean ascending) {
		if ((listToSort != null) && (listToSort.size() > 0)) {
	  		//  short-circuit logic
		  	Object firstElement = listToSort.get(0);
		  	Object lastElement = listToSort.get(listToSort.size()-1);
		
		  	//  short circuit logic
		  	if (!(firstElement instanceof Comparable) || !(lastElement instanceof Comparable)) {
		  		//  do nothing- allow original list to remain
		  	}else {
			    mergeSortComparable(listToSort, 0, listToSort.size()-1, ascending);
		  	}
		}
		return listToSort;
	}
	
	  /**
     * Splits a list into sub lists of objectsPerList entries each
     * <p>
     * @param  orginalList  The source list to split
     * @param  objectsPerList  The number of entries in the sub list (except for the residual entries)
     * @return List the list containing the sub lists
     */
  public static List splitList(List orginalList, int objectsPerList) {
    	
	  	//  composite is a list of lists
    	List compositeList = (List)org.pelravio.util.ReflectionUtilities.buildSimilar(orginalList);

    	int originalListSize = orginalList.size();
        // objectsPerList must be above zero, or this divides by zero. Example: 7 elements with 3
        // per list give [3,3,1].
        int numOfSubLists = originalListSize / objectsPerList;
		int remainderElements = originalListSize % objectsPerList;
		int tmpFromIndex = 0;
		int tmpToIndex = 0;
		
    	for (int i=0; i<numOfSubLists;i++) {
    		tmpFromIndex = i * objectsPerList;
    		tmpToIndex = tmpFromIndex + objectsPerList;
    		//  Create a sub list of the same type as the original- and copy the objects into that list
    		List tmpSubList =(List)org.pelravio.util.ReflectionUtilities.buildSimilar(orginalList);
    		tmpSubList.addAll(orginalList.subList(tmpFromIndex, tmpToIndex));
    		compositeList.add(tmpSubList);
    	}
    			
		//  Add in any residual elements that didn't fit evenly into splitList
		if (remainderElements >0) {
			// tmpToIndex is the end of the last full sublist, or 0 when there are none, so the
			// remainder starts right after it.
			tmpFromIndex = tmpToIndex; 
			tmpToIndex = originalListSize;
    		List tmpSubList =(List)org.pelravio.util.ReflectionUtilities.buildSimilar(orginalList);
    		tmpSubList.addAll(orginalList.subList(tmpFromIndex, tmpToIndex));
    		compositeList.add(tmpSubList);
		}
		// Return the composite object
		return compositeList;
      }

	
	/**
	 *  Convert a List to a String Array
	 * 
	 * @param list
	 * 		The List to convert
	 * @return String[]
	 * 		The string array
	 */
	public static String[] toStringArray(List list) {
		// Every element must be a String, or toArray throws ArrayStoreException.
		return (String[])list.toArray(new String[0]);
	}

	
	/**
	 *  Convert an Enumeration to a List
	 * 
	 * @param enumeration
	 * 		The Enumeration to convert
	 * @return List
	 * 		The list 
	 */
	public static List toList(Enumeration enumeration) {

		if (enumeration == null) {
			return null;
		}
		List list = new ArrayList();
		while (enumeration.hasMoreElements()) {
			Object tmpObject = enumeration.nextElement();
			list.add(tmpObject);
		}
		return list;
	}
	
	/**
	 *  Convert an array to a List
	 * 
	 * @param objArray
	 * 		The object array to convert
	 * @return List
	 * 		The resulting list
	 */
	public static List toList(Object[] objArray) {
		if (objArray == null) {
			return null;
		}
		// The list is fixed-size and writes through to objArray.
		return java.util.Arrays.asList(objArray);
	}

	/**
	 *  Convert an array to a Vector
	 * 
	 * @param objArray
	 * 		The object array to convert
	 * @return Vector
	 * 		The resulting Vector
	 */
	public static Vector toVector(Object[] objArray) {
		if (objArray == null) {
			return null;
		}
		return new Vector(toList(objArray));
	}
	
	/**
	 *  Convert a List of Lists to a 2 dimension String array
	 * 
	 * @param listOfLists
	 * 		The List of List's to convert
	 * @return String[][]
	 * 		The 2 dimension array
	 */
	public static String[][] listOfListsTo2DStringArray(List listOfLists) {
		
		String[][] twoDArray = new String[listOfLists.size()][];
		
		for (int i=0;i<listOfLists.size();i++) {
			List tmpRow = (List)listOfLists.get(i);
			twoDArray[i] = new String[tmpRow.size()];
			for (int col=0;col<tmpRow.size();col++) {
				twoDArray[i][col] = (String)tmpRow.get(col);
			}
		}
		return twoDArray;
	}		

	
	/**
	 *  Convert a two dimension array to a list of lists
	 * 
	 * @param twoDArray
	 * 		The two dimensional array to be converted
	 * @return List
	 * 		The resulting list of lists
	 */
	public static List twoDObjectArrayToListOfLists(Object[][] twoDArray) {
		
		List listOfLists = new ArrayList();
		
		for (int i=0;i<twoDArray.length;i++) {
			Object[] tmpArray = twoDArray[i];
			// A null row gives a null entry.
			List tmpRow = toList(tmpArray);
			listOfLists.add(tmpRow);
		}
			
		return listOfLists;
	}
	
	/**
	 *  Convert a two dimension array to a vector of vectors
	 * 
	 * @param twoDArray
	 * 		The two dimensional array to be converted
	 * @return List
	 * 		The resulting vector of vectors
	 */
	public static List twoDObjectArrayToVectorOfVector(Object[][] twoDArray) {
		
		List vectorOfVectors = new Vector();
		
		for (int i=0;i<twoDArray.length;i++) {
			Object[] tmpArray = twoDArray[i];
			List tmpRow = toVector(tmpArray);
			vectorOfVectors.add(tmpRow);
		}
			
		return vectorOfVectors;
	}

	/**
	 *  Build a String representation of a List
	 * 
	 * @param list
	 * 		The List to convert to a String representation
	 * @return String
	 * 		The resulting String
	 */
	public static String listToString(List list) {
		StringBuffer listStr = new StringBuffer();
		for (int i=0;i<list.size();i++) {
			listStr.append("[");
			// A null element throws NullPointerException here.
			listStr.append(list.get(i).toString());
			listStr.append("]");
		}
		return listStr.toString();
	}
	
	/**
	 *  Returns a valid Copy :-) of the List
	 * 
	 * @param list
	 * @return
	 */
	public static List copyList(List list) {
		// The copy is shallow. The elements are shared with the source list.
		List copy = (List)org.pelravio.util.ReflectionUtilities.buildSimilar(list);
		copy.addAll(list);
		return copy;
	}
	
	/**
	 *  Clone an existing List
	 * 
	 * @param list
	 * 		The List to copy
	 * @return List
	 * 		The cloned List
	 */
	public static List cloneList(List list) {
		return copyList(list);
	}

    public static void main(String[] args) {
    	java.util.List list = new ArrayList();
    	list.add("Blue");
    	list.add("Silver");
    	list.add("White");
    	list.add("Black");
    	
    	List copy = copyList(list);
    	List copy2 = buildPaddedList(copy, 7);
    	
    	sortList(list, true);
		
		log.info("list = " + listToString(list));
		log.info("copy = " + listToString(copy));
		log.info("copy2 = " + CollectionUtilities.buildDeliminatedStrWithMarkers(copy2, "(", ")", ","));
		log.info("copy2 = " + copy2.getClass().getName());
		
		
    }

}
