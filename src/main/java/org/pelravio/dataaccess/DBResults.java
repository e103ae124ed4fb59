package org.pelravio.dataaccess;

import java.util.List;
import java.util.Vector;

import org.pelravio.datastructures.tabular.GenericVoVTableModel;
import org.pelravio.util.CollectionUtilities;

/**
 * Class represents the results of executing a query. On a successful query
 * columnNames, rows and rows affected will be populated with relevant data. On
 * a successful update, only rows affected will be populated with relevant data.
 * 
 * 
 */
public class DBResults
{

	Vector columnNames = null;

	Object[][] rows = null;

	/**
	 * -1 marks "not a modification result"; getRowsAffected and toString branch on it.
	 */
	int rowsAffected = -1;


	public DBResults()
	{

	}

	public DBResults(Object[][] rows)
	{
		setRows(rows);
	}


	public DBResults(GenericVoVTableModel tableModel)
	{
		setColumnNames(tableModel.getColumnNames());
		Vector rowsVector = tableModel.getRows();
		Object[][] rows = CollectionUtilities.listOfListsTo2DStringArray(rowsVector);
		setRows(rows);
	}


	public DBResults(int rowsAffected)
	{
		this.rowsAffected = rowsAffected;
	}


	public List getColumnNames()
	{
		return columnNames;
	}

	public Object[][] getRows()
	{
		return rows;
	}

	/**
	 * 
	 * @return the rows affected by a modification, otherwise the number of
	 *         rows of a query (0 if there are none)
	 */
	public int getRowsAffected()
	{
		// For query results the count is the number of rows kept after all-null rows were dropped,
		// not the raw result size.
		if (rowsAffected != -1)
			return rowsAffected;
		else if (rows == null)
			return 0;
		else
			return rows.length;
	}

	/**
	 * 
	 * @return true if this DBResults object is the result of a query; false if
	 *         results of a modification SQL statement
	 */
	public boolean isResultsOfQuery()
	{
		// Only setRows assigns rows, so a result built from an update count reports false here.
		if (rows != null)
			return true;
		else
			return false;
	}

	public void setColumnNames(Vector columnNames)
	{
		this.columnNames = columnNames;
	}

	/**
	 * Removes the rows that totally have null rows
	 * 
	 * @param rows
	 *            Removes the rows that have all nulls
	 */
	public void setRows(Object[][] rows)
	{

		int realRows = 0;
		// First pass counts rows with at least one non-null cell so the output array can be sized
		// exactly; for example 5 input rows with 2 all-null gives 3 kept rows.
		for (int row = 0; row < rows.length; row++)
		{
			boolean rowHasNoData = true;
			for (int column = 0; column < rows[row].length; column++)
			{
				if (rows[row][column] != null)
				{
					rowHasNoData = false;
				}

			}
			if (!rowHasNoData)
				realRows++;
		}

		// constuct the real data table (no all null rows)
		Object[][] data = new java.lang.String[realRows][];
		int realRow = 0;
		for (int row = 0; row < rows.length; row++)
		{
			boolean rowHasNoData = true;
			for (int column = 0; column < rows[row].length; column++)
			{
				if (rows[row][column] != null)
				{
					rowHasNoData = false;
				}
			}
			if (rowHasNoData)
				continue;

			data[realRow] = new String[rows[row].length];
			for (int column = 0; column < rows[row].length; column++)
			{
				if (rows[row][column] != null)
				{
					data[realRow][column] = rows[row][column];
				}
				else
				{
					// Null cells in kept rows become empty strings, so callers never see null in
					// returned rows.
					data[realRow][column] = "";
				}
			}
			realRow++;
		}



		this.rows = data;
	}

	public String toString()
	{
		if (rowsAffected != -1)
			return new StringBuffer("DBResults (modification SQL): rowsAffected = ").append(
					rowsAffected).toString();
		else
		{
			if (rows == null)
				return "null";

			StringBuffer returnStrBuffer = new StringBuffer("DBResults:\n");
			// Assumes column names were set whenever rows are present; otherwise
			// NullPointerException.
			for (int i = 0; i < columnNames.size(); i++)
			{
				returnStrBuffer.append("[");
				returnStrBuffer.append(columnNames.get(i));
				returnStrBuffer.append("]");
			}
			returnStrBuffer.append("\n");
			for (int i = 0; i < rows.length; i++)
			{
				for (int column = 0; column < rows[i].length; column++)
				{

					returnStrBuffer.append("[");
					returnStrBuffer.append(rows[i][column]);
					returnStrBuffer.append("]");

				}
				returnStrBuffer.append("\n");
			}
			return returnStrBuffer.toString();
		}
	}

	/**
	 * Uses Vector of Vectors to store the results
	 * 
	 * @return a table model with the column names and rows, or null if there
	 *         are no column names
	 */
	public GenericVoVTableModel toGenericVoVTableModel()
	{
		GenericVoVTableModel tableModel = null;

		// A result built only from rows or an update count has no column names and returns null
		// here.
		if (columnNames != null)
		{
			tableModel = new GenericVoVTableModel(columnNames);
			tableModel.setRows((Vector) CollectionUtilities.twoDObjectArrayToVectorOfVector(
					getRows()));
		}

		return tableModel;
	}

}
