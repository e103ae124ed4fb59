/*
 * Covers the data models and helpers behind the Swing views: an insertion-ordered map, a
 * vector-backed table model with sorting and column edits, and combo and list models. It also
 * covers a line-capped text document, XML encoding of a bean list, and a worker thread that
 * reports through events. Most tests build a small model, change it, then compare the visible
 * order with what the operations imply.
 */
package org.pelravio.datastructures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JTable;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.pelravio.beans.GenericListBean;
import org.pelravio.beans.JdbcConnSettingBean;
import org.pelravio.datastructures.tabular.GenericVoVTableModel;
import org.pelravio.datastructures.tabular.NumRowHeadListModel;
import org.pelravio.datastructures.thread.WorkThread;
import org.pelravio.event.GenericEvent;
import org.pelravio.exceptions.WrappedException;

class DataStructuresTest {

	@Test
	void indexedHashMapKeepsInsertionOrder() throws Exception {
		IndexedHashMap map = new IndexedHashMap();
		map.put("c", 1);
		map.put("a", 2);
		map.put("b", 3);
		// Putting an existing key again updates its value but keeps its first position. So after
		// removing "a" the order is c then b, with values 4 and 3.
		map.put("c", 4);
		map.remove("a");
		assertEquals(List.of("c", "b"), map.getOrderedKeys());
		assertEquals(List.of(4, 3), map.getOrderedValues());
		assertEquals("b", map.getKey(1));
		// An index past the last key returns null instead of throwing.
		assertNull(map.getKey(2));

		IndexedHashMap valuesFirst = new IndexedHashMap();
		// Values set before keys still pair up by position once the keys arrive.
		valuesFirst.setOrderedValues(List.of("one", "two"));
		valuesFirst.setOrderedKeys(List.of("k1", "k2"));
		assertEquals("two", valuesFirst.get("k2"));
		assertEquals(2, valuesFirst.size());

		// The copy has its own order list, so adding to it leaves the original unchanged.
		IndexedHashMap copy = map.getCopy();
		copy.put("z", 5);
		assertEquals(List.of("c", "b"), map.getOrderedKeys());
		assertEquals(List.of("c", "b", "z"), copy.getOrderedKeys());
	}

	/**
	 * Three rows out of order (b 2, c 1, a 3). Cells start read-only, as tableModelRefusals shows.
	 */
	private static GenericVoVTableModel table() throws WrappedException {
		GenericVoVTableModel model = new GenericVoVTableModel(new Vector<>(List.of("name", "size")), false);
		model.addRow(new Object[] {"b", 2});
		model.addRow(new Object[] {"c", 1});
		model.addRow(new Object[] {"a", 3});
		return model;
	}

	@Test
	void tableModelRowsColumnsAndSort() throws Exception {
		GenericVoVTableModel model = table();
		// Ascending by size gives c(1), b(2), a(3). Descending by column 0, the name, then gives
		// c, b, a again.
		model.sortBy("size", true);
		assertEquals(new Vector<>(List.of("c", "b", "a")), model.getColumn("name"));
		model.sortBy(0, false);
		assertEquals(new Vector<>(List.of("c", "b", "a")), model.getColumn(0));
		// Moving row 0 to index 2 takes c out and puts it last: b, a, c.
		model.moveRow(0, 2);
		assertEquals(new Vector<>(List.of("b", "a", "c")), model.getColumn(0));
		// The new column lands at index 1 and shifts size to index 2. So row 0 reads b, x, 2, and
		// row 1 (a) has size 3.
		model.insertColumn("flag", 1, new Vector<>(List.of("x", "y", "z")));
		assertEquals(new Vector<>(List.of("b", "x", 2)), model.getRow(0));
		assertEquals(2, model.findColumn("size"));
		assertEquals(Integer.valueOf(3), model.getValueAt(1, "size"));

		GenericVoVTableModel copy = model.copyOf();
		copy.deleteRow(0);
		assertEquals(3, model.getRowCount());
		// Row numbers run from 1 to the row count. After two of three rows are deleted, synchVec
		// brings them down to just 1.
		NumRowHeadListModel rowNumbers = new NumRowHeadListModel(model);
		assertEquals(List.of(1, 2, 3), List.of(rowNumbers.toArray()));
		model.deleteRows(new int[] {0, 2});
		rowNumbers.synchVec();
		assertEquals(List.of(1), List.of(rowNumbers.toArray()));
	}

	@Test
	void tableModelRefusals() throws Exception {
		GenericVoVTableModel model = table();
		// Refused: a row of the wrong width, a column with too few values, and a move or update at
		// index 3 of a three-row table.
		assertEquals("GenericVoVTableModel.UnableToAddRow",
				assertThrows(WrappedException.class, () -> model.addRow(new Object[] {"short"})).getErrorKey());
		assertThrows(WrappedException.class, () -> model.insertColumn("x", 0, new Vector<>(List.of("only one"))));
		assertThrows(WrappedException.class, () -> model.moveRow(0, 3));
		assertThrows(WrappedException.class, () -> model.updateRow(3, new Vector<>()));
		// An edit to a column not marked editable is ignored without error. After
		// setColumnEditable the same call takes effect.
		model.setValueAt("changed", 0, 0);
		assertEquals("b", model.getValueAt(0, 0));
		model.setColumnEditable("name", true);
		model.setValueAt("changed", 0, 0);
		assertEquals("changed", model.getValueAt(0, 0));
	}

	@Test
	void aSortedTableShowsInsertedRowsAndColumns() throws Exception {
		GenericVoVTableModel model = table();
		// With an auto row sorter on the view, inserted rows and columns must still show, and the
		// new boolean column holds the given default, true.
		JTable view = new JTable(model);
		view.setAutoCreateRowSorter(true);
		model.insertRow(0, new Vector<>(List.of("d", 4)));
		assertEquals(4, view.getRowCount());
		model.insertBooleanColumn("flag", 1, true);
		assertEquals(3, view.getColumnCount());
		assertEquals(Boolean.TRUE, view.getValueAt(0, 1));
	}

	@Test
	void comboAndListModels() {
		// Labels and values are parallel vectors. The first label starts selected, and selecting
		// "Two" yields its value, 2.
		GenericComboBoxModel combo = new GenericComboBoxModel(new Vector<>(List.of("One", "Two")), new Vector<>(List.of(1, 2)));
		assertEquals("One", combo.getSelectedItem());
		combo.setSelectedItem("Two");
		assertEquals(2, combo.getSelectedItemValue());
		combo.addElement("Three");
		combo.removeElementAt(0);
		assertEquals(List.of("Two", "Three"), combo.getItems());
		assertEquals("Three", combo.getElementAt(1));
		combo.insertElementAt("One", 1);
		// Inserting "Two" again leaves Two, One, Three, so no duplicate entry appears.
		combo.insertElementAt("Two", 0);
		assertEquals(List.of("Two", "One", "Three"), combo.getItems());
		JComboBox<Object> box = new JComboBox<>(combo);
		List<Object> chosen = new ArrayList<>();
		// Selecting through the model notifies the combo box, which fires its action listener
		// exactly once.
		box.addActionListener(e -> chosen.add(box.getSelectedItem()));
		combo.setSelectedItem("Three");
		assertEquals(List.of("Three"), chosen);

		GenericListModel list = new GenericListModel(List.of("a"));
		// Nulls in added lists and arrays are skipped, so the list is a, b, c, d, and indexes 1
		// and 3 pick b and d.
		list.addList(java.util.Arrays.asList("b", null, "c"));
		list.addArray(new Object[] {null, "d"});
		assertEquals(List.of("a", "b", "c", "d"), list.getElements());
		assertEquals(List.of("b", "d"), List.of(list.createArrayFromList(new int[] {1, 3}, list)));
	}

	@Test
	void bufferedDocKeepsItsLastLinesAndWraps() throws Exception {
		// Room for three lines of four characters: "line1" wraps to "line" and "1", and each
		// embedded newline starts a new line. Older lines drop off the front once there are more
		// than three.
		GenericBufferedDoc doc = new GenericBufferedDoc(3, 4);
		doc.writeLine("line1");
		assertEquals("line\n1\n", doc.getText());
		doc.writeLine("l2\nl3");
		assertEquals("1\nl2\nl3\n", doc.getText());
		doc.writeLine("l4");
		assertEquals("l2\nl3\nl4\n", doc.getText());
		doc.setText("new");
		assertEquals("new\n", doc.getText());

		// The unbuffered document neither wraps nor drops lines.
		GenericBufferedDoc unbuffered = GenericBufferedDoc.getUnbufferedDocument();
		unbuffered.writeLine("a very long line");
		unbuffered.writeLine("b");
		assertEquals("a very long line\nb\n", unbuffered.getText());
	}

	@Test
	void listBeanSurvivesXml() {
		GenericListBean bean = new GenericListBean();
		bean.addChild(new JdbcConnSettingBean("u2", "p", "url", "driver"));
		// setChild at index 0 puts u1 ahead of u2 instead of replacing it, so two children come
		// back in that order.
		bean.setChild(0, new JdbcConnSettingBean("u1", "p", "url", "driver"));
		GenericListBean decoded = (GenericListBean) GenericListBean.decodeXML(bean.encodeToXMLString());
		assertEquals(2, decoded.size());
		assertEquals("u1", ((JdbcConnSettingBean) decoded.getChild(0)).getDbUser());
		assertEquals("u2", ((JdbcConnSettingBean) decoded.getChild(1)).getDbUser());
	}

	/**
	 * Target whose methods WorkThread calls by name: one returns a value, the other throws.
	 */
	public static class Work {
		public String twice(String text) {
			return text + text;
		}

		public void fail() throws WrappedException {
			// Any existing error key works here; the test only checks that it comes back
			// unchanged.
			throw new WrappedException("IndexedHashMap.UnableToGetCopy");
		}
	}

	@Test
	void workThreadReportsItsResultAndItsException() throws Exception {
		// Each thread posts one event to this queue, and poll waits up to ten seconds for it.
		BlockingQueue<GenericEvent> events = new ArrayBlockingQueue<>(2);
		// The thread calls twice("ab") on the Work instance. The finished event carries the result
		// and the handle set before start.
		WorkThread twice = new WorkThread(new Work(), "twice", new Object[] {"ab"});
		twice.setThreadHandle("twice");
		twice.addThreadListener(events::add);
		twice.start();
		GenericEvent finished = events.poll(10, TimeUnit.SECONDS);
		assertEquals(WorkThread.FINISHEDEVENT, finished.getAttribute(WorkThread.EVENTTYPE));
		assertEquals("abab", finished.getAttribute(WorkThread.RETURNEDOBJECT));
		assertEquals("twice", finished.getAttribute(WorkThread.THREADHANDLE));

		WorkThread fail = new WorkThread(new Work(), "fail");
		fail.addThreadListener(events::add);
		fail.start();
		GenericEvent failed = events.poll(10, TimeUnit.SECONDS);
		assertEquals(WorkThread.EXCEPTIONEVENT, failed.getAttribute(WorkThread.EVENTTYPE));
		assertEquals("IndexedHashMap.UnableToGetCopy", ((WrappedException) failed.getAttribute(WorkThread.INNERTHROWABLE)).getErrorKey());

		// With no listener, a failure is logged instead, naming GenericHandle since no handle was
		// set. join waits until the line is written.
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger(WorkThread.class).addAppender(appender);
		try {
			WorkThread unheard = new WorkThread(new Work(), "fail");
			unheard.start();
			unheard.join(10000);
		} finally {
			Logger.getLogger(WorkThread.class).removeAppender(appender);
		}
		assertTrue(log.toString().startsWith("WorkThread [GenericHandle] failed\n"), log.toString());
	}
}
