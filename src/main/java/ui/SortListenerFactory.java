/*
 * Builds SWT column-header listeners that sort a Table by the clicked column. Each listener copies
 * every item's texts into string arrays, sorts those arrays, and writes them back into the same
 * items in their new order. The type fixed at creation chooses the comparison: case-insensitive
 * text for TEXT, and numbers parsed by toNumber for every other value. The sort column and
 * direction are stored on the Table itself, which is how a later click knows whether to reverse
 * the order.
 */
package ui;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * makes the listeners that sort a Table's rows by the clicked column, reversing the order on a second click
 */
public class SortListenerFactory {
	/**
	 * Only TEXT compares as text; INTEGER and DECIMAL, or any other value, compare as numbers, and
	 * toNumber parses with Integer.parseInt for INTEGER alone.
	 */
	static final int INTEGER = 0;
	static final int TEXT = 1;
	static final int DECIMAL = 3;

	public static Listener getListener(final int type) {
		return new Listener() {
			public void handleEvent(Event e) {
				TableColumn column = (TableColumn) e.widget;
				Table table = column.getParent();
				final int index = table.indexOf(column);
				// A click on a new column, or on the column already sorted UP, sorts DOWN
				// (descending); only a click on the column currently sorted DOWN switches it to
				// UP.
				int direction = SWT.DOWN;
				if (table.getSortColumn() == column && table.getSortDirection() == SWT.DOWN) {
					direction = SWT.UP;
				}

				TableItem[] items = table.getItems();
				List<String[]> rows = new ArrayList<>();
				for (TableItem item : items) {
					// Each row array is as wide as the table's column count, so every column's
					// text moves together with its row.
					String[] row = new String[table.getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = item.getText(i);
					}
					rows.add(row);
				}
				Comparator<String[]> comparator = new Comparator<String[]>() {
					public int compare(String[] a, String[] b) {
						if (type == TEXT) {
							return a[index].compareToIgnoreCase(b[index]);
						}
						// Text that cannot be parsed throws out of Collections.sort before any
						// item is rewritten, so the table keeps its old order.
						return Double.compare(toNumber(a[index]), toNumber(b[index]));
					}
				};
				// UP keeps the ascending comparator and DOWN reverses it. For example, INTEGER
				// texts "2" and "10" sorted DOWN give 10 then 2, while TEXT compares "10" before
				// "2".
				Collections.sort(rows, direction == SWT.UP ? comparator : Collections.reverseOrder(comparator));
				// The items are reused and only their texts are rewritten, so anything else an
				// item holds stays at its position.
				for (int i = 0; i < items.length; i++) {
					items[i].setText(rows.get(i));
				}
				// The table keeps this column and direction so that the next click can decide
				// whether to reverse.
				table.setSortColumn(column);
				table.setSortDirection(direction);
			}

			private double toNumber(String text) {
				if (type == INTEGER) {
					// Integer.parseInt accepts no grouping separators and no decimals, so text
					// such as "1,234" throws NumberFormatException.
					return Integer.parseInt(text);
				}
				// decimals are written in the default locale
				try {
					return NumberFormat.getInstance().parse(text).doubleValue();
				} catch (ParseException e) {
					// compare cannot throw a checked exception, so the ParseException is rethrown
					// as an unchecked NumberFormatException that carries the text.
					throw new NumberFormatException(text);
				}
			}
		};
	}
}
