package org.pelravio.beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generic implementation of the ListBean interface.
 * 
 * Specialized beans encapsulating specific collections
 * of beans extend this class.
 *  
 */
public class GenericListBean extends GenericObjectBean implements ListBean
{
	/**
	 * Paging fields are plain stored values; nothing here derives totalPages from size() and
	 * entriesPerPage or checks them against each other.
	 */
	private List list;

	private int pageNumber;

	private int entriesPerPage;

	private int totalPages;

	public GenericListBean()
	{
		super();
		list = new ArrayList();
	}

	/**
	 * @param list
	 *            the list this bean represents
	 */
	public GenericListBean(List list)
	{
		super();
		// The given list is held as is, not copied, so later changes through either reference are
		// seen by both; a null list makes every list method throw NullPointerException.
		this.list = list;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#getList()
	 */
	public List getList()
	{
		return list;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#getChild(int)
	 */
	public ObjectBean getChild(int index)
	{
		// The cast fails with ClassCastException if the list holds anything that is not an
		// ObjectBean; an out-of-range index throws IndexOutOfBoundsException.
		return (ObjectBean) (list.get(index));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#iterator()
	 */
	public Iterator iterator()
	{
		return list.iterator();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#size()
	 */
	public int size()
	{
		return list.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#isEmpty()
	 */
	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#getPageNumber()
	 */
	public int getPageNumber()
	{
		return pageNumber;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#getEntriesPerPage()
	 */
	public int getEntriesPerPage()
	{
		return entriesPerPage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#getTotalPages()
	 */
	public int getTotalPages()
	{
		return totalPages;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#setList(java.util.List)
	 */
	public void setList(List list)
	{
		// Replaces the backing list outright; the paging fields are left unchanged.
		this.list = list;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#setChild(int,
	 *      org.pelravio.beans.ObjectBean)
	 */
	public void setChild(int index, ObjectBean bean)
	{
		// This inserts rather than replaces: the bean at index and everything after it shift up by
		// one, and index may equal size() to append.
		list.add(index, bean);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#addChild(org.pelravio.beans.ObjectBean)
	 */
	public void addChild(ObjectBean bean)
	{
		list.add(bean);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#setPageNumber(int)
	 */
	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#setEntriesPerPage(int)
	 */
	public void setEntriesPerPage(int entriesPerPage)
	{
		this.entriesPerPage = entriesPerPage;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.pelravio.beans.ListBean#setTotalPages(int)
	 */
	public void setTotalPages(int totalPages)
	{
		this.totalPages = totalPages;
	}
}
