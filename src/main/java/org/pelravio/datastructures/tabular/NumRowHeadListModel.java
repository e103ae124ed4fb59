package org.pelravio.datastructures.tabular;

import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.table.TableModel;

/** List model for the row number headers, so that the object can be passed
 *  to a JList constructor.  Supports dynamic updating through the synchVec() function.
 */
public class NumRowHeadListModel extends DefaultListModel
{
	/**
	 * The constructor casts to this type, so any other TableModel fails with ClassCastException.
	 */
	protected GenericVoVTableModel tableModel;

	public NumRowHeadListModel(TableModel tModel) {
		tableModel = (GenericVoVTableModel)tModel;
		this.synchVec();
	}

	/**
	 * Adds or removes numbers only at the end of the list, so it stays 1..rowCount without
	 * rebuilding the entries already there.
	 */
	public void synchVec() {
		int sizeDif = 0;
		int tModelSize = tableModel.getRowCount();
		int vSize = this.size();

		if(tModelSize>vSize) {
			int startNum = vSize+1; // row numbers are one-based, so the next number follows the current size
			sizeDif = tModelSize - vSize;
			for(int i=0; i<sizeDif; i++) {
				this.addElement(new Integer(startNum++));
			}
		} 
		else if(tModelSize<vSize) {
			int startNum = vSize-1; // remove from the last/largest number downwards
			sizeDif = vSize-tModelSize;
			for(int i=0; i<sizeDif; i++) {
				this.removeElementAt(startNum--);
			}
		}
		this.trimToSize(); //frees overhead
	}
	
	protected void printContents() {
		Enumeration e = this.elements();
		while(e.hasMoreElements()) {
			System.out.println("-->RowHeaderElem:"+e.nextElement()+";");
		}
	}
}
