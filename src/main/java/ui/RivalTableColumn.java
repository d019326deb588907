/*
 * A TableColumn that also holds one extra string, DBColName, set and read by callers;
 * checkSubclass is overridden so SWT accepts the subclass.
 */
package ui;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class RivalTableColumn extends TableColumn {
	/**
	 * Null until setDBColName is called.
	 */
	private String DBColName;

	public RivalTableColumn(Table parent, int style) {
		super(parent, style);
	}

	protected void checkSubclass () {
		// permit subclassing of Widget
	}

	public void setDBColName(String DBColName) {
		this.DBColName = DBColName;
	}

	public String getDBColName() {
		return DBColName;
	}
}
