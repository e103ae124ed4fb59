package org.pelravio.dataaccess;

import org.pelravio.exceptions.WrappedException;

/**
 * This interface represents a generic data access object (DAO) abstraction.
 *  
 */
public interface DAO
{
	/**
	 * Performs an insert operation into the DAO
	 * 
	 * @param entityToInsert
	 * @return
	 */
	public Object executeInsert(Object entityToInsert) throws WrappedException;

	/**
	 * Performs an update operation to the DAO
	 * 
	 * @param entityToUpdate
	 * @return
	 */
	public Object executeUpdate(Object entityToUpdate) throws WrappedException;

	/**
	 * Performs an delete operation
	 * 
	 * @param entityToDelete
	 * @return
	 */
	public Object executeDelete(Object entityToDelete) throws WrappedException;

	/**
	 * Retrieves a single entity based on search criteria
	 * 
	 * @param searchCriteria
	 * @return
	 */
	public Object getSingle(Object searchCriteria) throws WrappedException;

	/**
	 * Retrieves a list of entities based on search criteria
	 * 
	 * @param searchCriteria
	 * @return
	 */
	public Object getList(Object searchCriteria) throws WrappedException;

	/**
	 * Retrieves a list of entites based on a named query and parameters
	 * 
	 * @param queryName
	 * @param queryParams
	 * @return
	 */
	public Object getNamedQueryList(String queryName, Object queryParams) throws WrappedException;

}
