/*
 * A TableItem that also holds one int, custId, for its row; the empty checkSubclass override lets
 * SWT accept the subclass.
 */
package ui;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class RivalTableItem extends TableItem {
	/**
	 * Stays 0 until setCustId runs.
	 */
	private int custId;
	
	public RivalTableItem(Table parent, int style) {
		super(parent, style);
	}
	
	public void setCustId(int custId) {
		this.custId = custId;
	}
	
	public int getCustId() {
		return custId;
	}
	
	protected void checkSubclass () {
		// permit subclassing of Widget
	}	

}
