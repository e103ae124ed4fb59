/*
 * Keeps a Swing table's data as a vector of row vectors, alongside parallel vectors of column
 * names and per-column editable and sortable flags. Each mutator changes the rows and then fires
 * the matching table model event, so an attached JTable redraws only what changed. The column
 * count comes from the names vector, which setColumnNames installs and which also resizes both
 * flag vectors, so names must be set before any flag is read or written by index. Sorting pairs
 * each cell of one column with its row index in a ColumnToIndexMap, merge-sorts the pairs, and
 * rebuilds the row list in the sorted index order.
 */
package org.pelravio.datastructures.tabular;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;

/**
 * Column names, editable flags and sortable flags are kept index-aligned; insertColumn inserts
 * into all three at the same position.
 */
public class GenericVoVTableModel extends AbstractTableModel {
    private static Log log =
        LogFactory.getLog(GenericVoVTableModel.class);
    /**
     * Each element is one row as a Vector of cells; a row's width is checked against the column
     * count only when rows are added or inserted into a non-empty table.
     */
    private Vector rows;
    private Vector columnNames;
    /**
     * One Boolean per column, consulted only by setValueAt and getEditable; isCellEditable uses
     * the single selectable flag instead.
     */
    private Vector columnEditable;
    private boolean selectable=true;
    private Vector columnSortable;
        
    public GenericVoVTableModel() {
        init();
    }
    
    public GenericVoVTableModel(Vector columnNames) {
        this(columnNames, true);
    }

    /**
     * When buildEmptyRow is true the table starts with one row holding an empty string for each
     * column name.
     */
    public GenericVoVTableModel(Vector columnNames, boolean buildEmptyRow) {
        init();
        setColumnNames(columnNames);
        if(buildEmptyRow) {initializeEmptyRow();}
    }
    
    // overridden AbstractTableModel methods
    public int findColumn(String columnName) {
        return columnNames.indexOf(columnName);
    }
    
    /**
     * The class is taken from the cell in row 0 only, so with no rows or a null first cell the
     * answer is Object.class; later rows holding other types are not looked at.
     */
    public Class getColumnClass(int columnIndex) {  
		if(getColumnCount()>0) {
                    Object firstObjectInColumn=getValueAt(0,columnIndex); //watch out for null values for comparator!!!
                    if(firstObjectInColumn!=null) {
 			return firstObjectInColumn.getClass();
                    } else {
                         return Object.class;
                    }
		} else {
                    return Object.class;
		}
    }
    
    public int getRowCount(){
        return rows.size();
    }
    
    public int getColumnCount() {
        // init creates an empty names vector, so this branch is normally taken and a table with no
        // names reports 0 columns even when rows exist.
        if(columnNames !=null) {
            return columnNames.size();
        } else if(rows!=null && rows.size()!=0) {
            Vector firstRow=(Vector)rows.elementAt(0);
            if(firstRow!=null) {
                return firstRow.size();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
    
    public Vector getColumn(String columnName) {
        int columnIndex=findColumn(columnName);
        return getColumn(columnIndex);
    }
    
    /**
     * Builds a new vector in row order; a row shorter than the column index contributes null for
     * that cell.
     */
    public Vector getColumn(int column) {
	if (column >= getColumnCount())
		return null;

        Vector columnData = new Vector();
        for(int i=0;i<rows.size();i++) {
            columnData.addElement(getValueAt(i,column));
        }
        return columnData;
    }
    
    /**
     * Returns the live row vector, so edits made through it change the model without firing any
     * event.
     */
    public Vector getRowRef(int row) {
        if(row>=rows.size()) {
            return null;
        }  else {
            return (Vector)rows.elementAt(row);
        }
    }
    
    /**
     * The clone is shallow: adding or removing elements leaves the model alone, but the cell
     * objects are shared.
     */
    public Vector getRow(int row) {
        if(row>=rows.size()) {
            return null;
        }
        Vector rowVector=(Vector)rows.elementAt(row);
        Vector copyOfRow = (Vector)rowVector.clone();
        return copyOfRow;
    }
    
    public IndexedHashMap getIndexedHashMapRow(int row) {
        Vector theRow=getRow(row);
        IndexedHashMap hashMapRow = new IndexedHashMap(columnNames, theRow);
        return hashMapRow;
    }
    
    /**
     * Hands out the model's own vector; changes to it fire no events.
     */
    public Vector getRows(){
        return rows;
    }
    
    /**
     * Returns null instead of throwing for a row past the end or a column beyond that row's width.
     */
    public Object getValueAt(int row, int col) {
        if(rows==null || row >= rows.size()) {
            return null;
        }
        Vector rowVector = (Vector)rows.elementAt(row);
        if(rowVector!=null && col< rowVector.size()) {
            Object cell=rowVector.elementAt(col);
            return cell;
        } else {
            return null;
        }
    }
    
    public Object getValueAt(int row, String columnName) {
        return getValueAt(row,findColumn(columnName));
    }
    
    /**
     * Every cell reports the same answer; setValueAt then applies the per-column flag, so a column
     * flagged false ignores the edit.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex ) {
        return selectable;
    }
    
    public boolean getColumnEditable(int columnIndex) {
        return ((Boolean)columnEditable.elementAt(columnIndex)).booleanValue();
    }
    
    public boolean isSortable(int columnIndex) {
        return ((Boolean) columnSortable.elementAt(columnIndex)).booleanValue();
    }
    
    /**
     * Yields true only when every column flag is true; with no columns the loop never runs and the
     * result is true.
     */
    public boolean getEditable() {
        boolean allColumnsEditable=true;
        for (int i=0; i<columnEditable.size(); i++) {
            if(((Boolean)columnEditable.elementAt(i)).booleanValue()==false) {
                allColumnsEditable=false;
                break;
            }
        }
        return allColumnsEditable;
    }
    
    public boolean getSelectable() {
        return selectable;
    }
    
    public String getColumnName(int columnIndex) {
        return (String)columnNames.elementAt(columnIndex);
    }
    
    public Vector getColumnNames() {
        return (Vector)this.columnNames.clone();
    }
    
    public boolean isEmpty() {
        if(rows.size()==0) {
            return true;
        } else {
            return false;
        }
    }
    
    // GenericVoVTableModel methods
    public void setRows(Vector rows) {
        // Stores the given vector itself with no width check and tells listeners the whole table
        // changed.
        this.rows=rows;
        fireTableChanged(new TableModelEvent(this));
    }
    
    private Vector buildEmptyRow() {
        Vector emptyRow = new Vector();
        for(int i=0; i<columnNames.size(); i++) {
            emptyRow.addElement("");
        }
        return emptyRow;
    }
    
    private void initializeEmptyRow() {
        Vector initialEmptyRow = buildEmptyRow();
        try {
            addRow(initialEmptyRow); 
        } catch(Exception e) {
            log.debug("throws caught in initializeEmptyRow()");
        }
    }
    
    /**
     * Leaves the table holding exactly one blank row rather than none.
     */
    public void reset() {
        deleteAllRows();
        initializeEmptyRow();
    }
    
    /**
     * rowIndex must name an existing row, since the row reference is used directly; only the
     * changed cell is reported to listeners.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if(getColumnEditable(columnIndex)) {
            Vector rowVector = getRowRef(rowIndex);
            rowVector.set(columnIndex,value);
            fireTableCellUpdated(rowIndex,columnIndex);
        }
    }
    
    //row insertion commands:
    
    public void addRow(Vector row) throws org.pelravio.exceptions.WrappedException{
        // The width check is skipped when the table is empty. Example: with three column names and
        // one row present, a two-element row throws; into an empty table the same row would be
        // accepted.
        if(rows.size()>0 && row.size()!=getColumnCount()) {
            throw new org.pelravio.exceptions.WrappedException("GenericVoVTableModel.UnableToAddRow", new Exception());
        } else {
            rows.addElement(row);
            fireTableRowsInserted(rows.size()-1, rows.size()-1);
        }
    }

    public void addRow(Object[] row) throws org.pelravio.exceptions.WrappedException {
        addRow(org.pelravio.util.CollectionUtilities.toVector(row));
    }

    public void addIndexedHashMapRow(IndexedHashMap rowMap) throws org.pelravio.exceptions.WrappedException{
        Vector row = new Vector();
        String tmpColumnName;
        for(int i=0; i<columnNames.size(); i++) {
            tmpColumnName = (String)columnNames.elementAt(i);
            row.addElement(rowMap.get(tmpColumnName));
        }
        addRow(row);
    }
    
    public void addEmptyRow() throws org.pelravio.exceptions.WrappedException{
        Vector newRow = buildEmptyRow();
        addRow(newRow);
    }
    
    /**
     * rowNumber may equal the row count, which appends; the same width rule as addRow applies.
     */
    public void insertRow(int rowNumber, Vector row) throws org.pelravio.exceptions.WrappedException{
        if(rows.size()>0 && row.size()!=getColumnCount()) {
            throw new org.pelravio.exceptions.WrappedException("GenericVoVTableModel.UnableToAddRow", new Exception());
        } else {
            rows.insertElementAt(row, rowNumber);           
            fireTableRowsInserted(rowNumber, rowNumber);
        }
    }
    
    public void replaceRow(int rowNumber, Vector row) throws org.pelravio.exceptions.WrappedException{
        // The new row goes in first, so a size-mismatch failure in insertRow leaves the table as it
        // was.
        insertRow(rowNumber,row);
        // The insert pushed the old row down one place, so it now sits at rowNumber+1.
        deleteRow(rowNumber+1);
    }
    
    public void insertEmptyRow(int rowNumber) throws org.pelravio.exceptions.WrappedException{
        Vector newRow = buildEmptyRow();
        insertRow(rowNumber,newRow);
    }
    
    public void updateRow(int rowNumber, Vector row) throws org.pelravio.exceptions.WrappedException{
        // No width check is made, unlike addRow and insertRow; the stored row is the caller's own
        // vector.
        if(rowNumber>=rows.size() || row==null) {
            throw new org.pelravio.exceptions.WrappedException("GenericVoVTableModel.UnableToUpdateRow", new Exception());
        } else {
            rows.set(rowNumber, row);
            fireTableRowsUpdated(rowNumber, rowNumber);
        }
    }
    
    public void moveRow(int oldRowNumber, int newRowNumber) throws org.pelravio.exceptions.WrappedException {
        // Only the target index is range-checked here before the remove and reinsert.
        if(newRowNumber>=rows.size() || newRowNumber < 0) {
            throw new org.pelravio.exceptions.WrappedException("GenericVoVTableModel.UnableToMoveRow",new Exception());
        }
        Vector row=(Vector)rows.remove(oldRowNumber);
        rows.insertElementAt(row,newRowNumber);
        // The event covers every row between the two positions, because each of them shifted.
        // Example: moving row 1 to 4 in a six-row table reports rows 1 to 4 as updated.
        if(newRowNumber<oldRowNumber) {
            fireTableRowsUpdated(newRowNumber, oldRowNumber);
        } else if(newRowNumber>=oldRowNumber) {
            fireTableRowsUpdated(oldRowNumber, newRowNumber);
        }
    }
    
    // Table meta info modification commands
    
    public void setEditable(boolean editable) {
        // Rebuilds the flags from the current column count, discarding any earlier per-column
        // settings.
        columnEditable.removeAllElements();
        for(int i=0; i<getColumnCount(); i++) {
            columnEditable.addElement(new Boolean(editable));
        }
    }
    
    public void setColumnEditable(int columnIndex, boolean editable) {
        columnEditable.setElementAt(new Boolean(editable), columnIndex);
    }
    
    public void setColumnEditable(String columnName, boolean editable) {
        columnEditable.setElementAt(new Boolean(editable), findColumn(columnName));
    }
    
    public void setColumnSortable(int columnIndex, boolean sortable) {
        columnSortable.setElementAt(new Boolean(sortable), columnIndex);
    }

    public void setColumnSortable(String columnName, boolean sortable) {
        columnSortable.setElementAt(new Boolean(sortable), findColumn(columnName));
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Stores the given vector by reference and resets every editable and sortable flag to false
     * before announcing the new structure.
     */
    public void setColumnNames(Vector columnNames) {
        this.columnNames = columnNames;
        initColumnEditable();
        initColumnSortable();
        fireTableStructureChanged();
    }
    
    /*Row delete commands*/
    
    public void deleteRow(int rowIndex) {
        rows.removeElementAt(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }
    
    public void deleteRows(int[] rowIndicies) {
        // The removal loop and the event range, which takes the last array element as its start
        // and the first as its end, rely on the indices being in descending order, so removing a
        // high index first leaves the lower ones in place.
        org.pelravio.util.CollectionUtilities.mergeSortInt(rowIndicies,0,rowIndicies.length-1, false);
        for (int i=0; i<rowIndicies.length; i++) {
            rows.removeElementAt(rowIndicies[i]);
        }
        fireTableRowsDeleted(rowIndicies[rowIndicies.length-1], rowIndicies[0]);
    }
    
    public void deleteAllRows() {
        rows.removeAllElements();
        fireTableDataChanged();
    }
    
    //bulk-update commands
    
    public void addOneColumnTable(Vector oneColumnTable) throws org.pelravio.exceptions.WrappedException{
        // Acts only on a table with exactly one column, replacing all its rows; otherwise nothing
        // changes.
        if(getColumnCount()==1) {
            deleteAllRows();
            for(int i=0; i<oneColumnTable.size(); i++) {
                Vector tmpRow = new Vector();
                tmpRow.addElement(oneColumnTable.elementAt(i));
                addRow(tmpRow);
            }
        }
    }
    
    public void insertBooleanColumn(String columnName, int columnNumber, boolean initialSetting) throws org.pelravio.exceptions.WrappedException {
        Vector initialBooleanVec = new Vector();
        for(int i=0; i<getRowCount(); i++) {
            initialBooleanVec.addElement(new Boolean(initialSetting));
        }
        insertColumn(columnName, columnNumber, initialBooleanVec);
    }
    
    public void insertColumn(String columnName, int columnNumber, Vector column) throws org.pelravio.exceptions.WrappedException{
        // On an empty table any column length is accepted, and the loop then inserts no cells.
        if(column == null || (rows.size()>0 && column.size()!=getRowCount())) {
            throw new org.pelravio.exceptions.WrappedException("GenericVoVTableModel.UnableToInsertColumn", new Exception());
        } else {
            columnNames.insertElementAt(columnName, columnNumber);
            // A newly inserted column starts out neither editable nor sortable.
            columnEditable.insertElementAt(new Boolean(false), columnNumber); 
            columnSortable.insertElementAt(new Boolean(false), columnNumber);
            Vector tmpRow;
            Object tmpCell;
            for(int i=0; i<rows.size(); i++) {
                tmpRow=(Vector)rows.elementAt(i);
                tmpCell=column.elementAt(i);
                // Each row vector is widened in place, so references already handed out by
                // getRowRef see the new cell.
                tmpRow.insertElementAt(tmpCell, columnNumber);
            }
            fireTableStructureChanged();
        }
    }
    
    /* Row sorting command, and supportive methods*/
    
    public void sortBy(String columnName, boolean ascending) {
        sortBy(findColumn(columnName), ascending);
    }
    
    /**
     * The sortable flag is not consulted here. Example: column values c, a, b give pairs (c,0),
     * (a,1), (b,2); an ascending sort yields (a,1), (b,2), (c,0), so the rows are rebuilt in the
     * order 1, 2, 0. The merge takes from the lower half on ties, so equal values keep their
     * original order.
     */
    public void sortBy(int columnIndex, boolean ascending) {
        Vector columnToSortBy = getColumn(columnIndex);
        ColumnToIndexMap initialMap=new ColumnToIndexMap();
        Vector tmpRow;
        for(int i=0; i<columnToSortBy.size(); i++) {
            tmpRow=new Vector();
            tmpRow.addElement(columnToSortBy.elementAt(i));
            tmpRow.addElement(new Integer(i));
            initialMap.addRow(tmpRow);
        }
        ColumnToIndexMap sortedMap=ColumnToIndexMap.sort(initialMap, ascending);
        Vector newRows=new Vector();
        int tmpInitRowIndex;
        for(int i=0; i<sortedMap.size(); i++) {
            tmpInitRowIndex=sortedMap.getIndexValue(i);
            // The same row objects are reused, not copied, so references held by callers stay
            // valid after sorting.
            newRows.addElement(getRowRef(tmpInitRowIndex));
        }
        setRows(newRows);
    }
    
    // initialization methods
    public void init() {
        rows = new Vector();
        columnNames = new Vector();
        columnEditable = new Vector();
        columnSortable = new Vector();
    }
    
    /**
     * Gives one false flag per column name.
     */
    public void initColumnEditable() {
        columnEditable.clear();
        for(int i=0; i<columnNames.size(); i++) {
            columnEditable.addElement(new Boolean(false));
        }
    }

    public void initColumnSortable() {
        columnSortable.clear();
        for(int i=0; i<columnNames.size(); i++) {
            columnSortable.addElement(new Boolean(false));
        }
    }

    /**
     * Strings and nulls print as they are, other Comparable cells through toString, and any other
     * cell only by its class name.
     */
    public String toString() {
        int numRows = getRowCount();
        int numCols = getColumnCount();

        StringBuffer modelString = new StringBuffer();
        modelString.append("VoV Table Model: \n");
        for(int i=0; i<columnNames.size(); i++) {
            modelString.append(" [").append( getColumnName(i)).append("]");
        }
        modelString.append("\n");

        Object tmpCell;
        for(int i=0; i<numRows; i++) {
            for(int j=0; j<numCols; j++) {
                tmpCell = getValueAt(i,j);
                if(tmpCell instanceof String || tmpCell == null) {
                    modelString.append(" [").append( tmpCell).append("]");
                } else if(tmpCell instanceof Comparable) {
                    modelString.append(" [").append(tmpCell.toString()).append("]");
                } else {
                    modelString.append(" [").append(tmpCell.getClass().getName()).append("]");
                }
            }
            modelString.append("\n");
        }
        return modelString.toString();
    }

    /**
     * The copy gets a clone of the names vector and shallow clones of each row, so its row vectors
     * are independent while its cell objects are shared; any failure while building it is rethrown
     * as a single wrapped exception.
     */
    public GenericVoVTableModel copyOf() throws org.pelravio.exceptions.WrappedException{
        GenericVoVTableModel copyModel = new GenericVoVTableModel();
        try {
            copyModel.setColumnNames(getColumnNames());
            for(int i=0; i<getRowCount(); i++) {
                copyModel.addRow(getRow(i));
            }
        } catch (Exception e) {
            throw new org.pelravio.exceptions.WrappedException("GenericVoVTableModel.UnableToBuildCopy", new Exception());
        }
        return copyModel;
    }
}
