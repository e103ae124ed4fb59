package org.pelravio.beans;

import java.util.Iterator;
import java.util.List;

/**
 * This interface represents a generic abstraction of a
 *  data model of lists.
 * 
 */
public interface ListBean extends ObjectBean
{
	/**
	 * Retrive the list that this ListBean represents
	 * @return
	 */
	public List getList();

	/**
	 * Retrieve the child bean as a specific index
	 * @param index
	 * @return
	 */
	public ObjectBean getChild(int index);

	/**
	 * Provide an iterator to go through all the child beans
	 * @return
	 */
	public Iterator iterator();

	/**
	 * Retrive the number of child beans
	 * @return
	 */
	public int size();

	/**
	 * Returns true if the list is empty
	 * 
	 */
	public boolean isEmpty();

	/**
	 * Sets the list that this list bean represents
	 * @param list
	 */
	public void setList(List list);

	/**
	 * Places the bean at the given index of the list
	 * 
	 * @param index
	 * @param bean
	 */
	public void setChild(int index, ObjectBean bean);

	/**
	 * Adds the bean to the end of the list
	 * 
	 * @param bean
	 */
	public void addChild(ObjectBean bean);
	
	/**
	 * Retrieve the page number
	 * @return
	 */
	public int getPageNumber();
	
	/**
	 * Retrieve the number of entries per page
	 * @return
	 */
	public int getEntriesPerPage();
	
	/**
	 * Retrieve the total number of pages
	 * @return
	 */
	public int getTotalPages();
	
	/**
	 * Sets the page number
	 * @param pageNumber
	 */
	public void setPageNumber(int pageNumber);
	
	/**
	 * Sets the number of entries per page
	 * @param entriesPerPage
	 */
	public void setEntriesPerPage(int entriesPerPage);
	
	/**
	 * Sets the total number of pages
	 * @param totalPages
	 */
	public void setTotalPages(int totalPages);
	
}
