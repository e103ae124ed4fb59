package org.pelravio.datastructures.tabular;

import java.util.Vector;

/*This class implements a mapping between one table column, and another (the index column). To be used
to associate rows of a column sort.
*/

public class ColumnToIndexMap {
    /**
     * Each row is a two-element Vector; slot 0 holds the Comparable sort value and slot 1 the
     * Integer row index it came from.
     */
    private static final int SORTCOLUMN=0;
    private static final int INDEXCOLUMN=1;
    private Vector rows; //a vector of vectors of size two

    public ColumnToIndexMap() {
        init();
    }

    /*sorting methods*/

    public static ColumnToIndexMap sort(ColumnToIndexMap sortColumnIndexMap, boolean ascending) {
        if(sortColumnIndexMap.size()>0) {
            mergeSortColumnToIndexMap(sortColumnIndexMap, 0, sortColumnIndexMap.size()-1, ascending);
        }
        return sortColumnIndexMap;
    }

    /**
     * Recursive merge sort over the inclusive range low..high. Ties take the lower-range row
     * first, so rows with equal sort values keep their original order in both directions.
     */
    private static void mergeSortColumnToIndexMap(ColumnToIndexMap map, int low, int high, boolean ascending) {
        if(low==high) {
            return;
        }

        // Inclusive range, so low=2, high=5 gives length 4 and pivot 3: lower half 2..3, upper
        // half 4..5.
        int length = high-low+1;
        int pivot = (low+high)/2;
        //Get the lower range sorted and sort the upper range
        mergeSortColumnToIndexMap(map, low, pivot, ascending);
        mergeSortColumnToIndexMap(map, pivot+1, high, ascending);

        //Copy over data to a working array
        ColumnToIndexMap working = new ColumnToIndexMap();
        // The rows are copied to a working map because the merge writes back into the same range
        // it reads from.
        for(int i=0; i<length; i++) {
            working.addRow(map.getRow(low+i));
        }

        int m1=0; //index for the lower range starting from zero
        // Working indices start at zero, so the upper half begins at pivot-low+1; with low=2 and
        // pivot=3 that is 2.
        int m2= pivot - low+1; //index for the upper range

        Comparable tmpValue1;
        Comparable tmpValue2;
        for(int i=0; i<length; i++) {
            // The upper half ends at working index high-low. Once it is used up, the rest comes
            // from the lower half.
            if(m2>(high-low)) { //m2 has run out of elements
                map.setRowAt(working.getRow(m1++),i+low);
                continue;
            }
            if(m1>(pivot-low)) { //m1 has run out of elements
                map.setRowAt(working.getRow(m2++),i+low);
                continue;
            }
            //both m1 and m2 have elements, now check for how they compare
            tmpValue1=working.getSortValue(m1);
            tmpValue2=working.getSortValue(m2);
            if(ascending) {
                // Strictly greater only, so an equal upper value never goes ahead of the lower
                // one.
                if(tmpValue1.compareTo(tmpValue2)>0) {
                    map.setRowAt(working.getRow(m2++),i+low);
                } else {
                    map.setRowAt(working.getRow(m1++),i+low);
                }
            } else {
                // In descending order the upper row goes first only when it is strictly larger,
                // which keeps ties stable here too.
                if(tmpValue1.compareTo(tmpValue2)<0) {
                    map.setRowAt(working.getRow(m2++),i+low);
                } else {
                    map.setRowAt(working.getRow(m1++),i+low);
                }
            }
        }
    }
    /*end of sorting methods*/

    public Vector getRow(int rowNum) {
        Vector returnRow;
        // Out-of-range indices above the size give null instead of throwing. Negative indices
        // still throw.
        if(rowNum<rows.size()) {
            returnRow=(Vector)rows.elementAt(rowNum);
        } else {
            returnRow=null;
        }
        return returnRow;
    }

    public Comparable getSortValue(int rowNum) {
        Vector rowRef=getRow(rowNum);
        return (Comparable)rowRef.elementAt(SORTCOLUMN);
    }

    public int getIndexValue(int rowNum) {
        Vector rowRef=getRow(rowNum);
        return ((Integer)rowRef.elementAt(INDEXCOLUMN)).intValue();
    }
    
    public int size() {
        return rows.size();
    }

    public void addRow(Vector row) {
        // Rows that are not two elements with a Comparable first slot are dropped silently, so
        // size() can be smaller than the number of addRow calls.
        if(row.size()==2 && row.elementAt(SORTCOLUMN) instanceof Comparable) { //only add ones of the right size and types
            rows.addElement(row);
        }
    }

    public void setRowAt(Vector row, int rowIndex) {
        // Indices beyond the current size are ignored, so this can replace rows but never grow the
        // map.
        if(rows.size()>rowIndex) {
            rows.setElementAt(row, rowIndex);
        }
    }

    public void init() {
        rows=new Vector();
    }

    public String toString()  {
        StringBuffer vectorMapStr=new StringBuffer("ColumnToIndexMap:\n");
        Vector tmpRow;
        for(int i=0; i<rows.size(); i++) {
            tmpRow=(Vector)rows.elementAt(i);
            for(int j=0; j<tmpRow.size(); j++) {
                vectorMapStr.append("[").append(tmpRow.elementAt(j)).append("] ");
            }
            vectorMapStr.append("\n");
        }
        vectorMapStr.append("\n");
        return vectorMapStr.toString();
    }

}
