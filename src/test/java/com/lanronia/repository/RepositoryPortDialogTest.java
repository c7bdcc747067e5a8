/*
 * Builds the port dialog on a real SWT shell and finds its text field with a depth-first walk of
 * the widget tree. getNewPort must follow the last numeric text typed into that field.
 */
package com.lanronia.repository;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The dialog's rule for the port typed in it, under a display. */
public class RepositoryPortDialogTest {
	@Test
	public void aNumberTypedIsTheNewPortAndOtherTextLeavesTheLastNumber() {
		Shell shell = new Shell(Display.getDefault());
		RepositoryPortDialog dialog = new RepositoryPortDialog(shell, 9001);
		dialog.create();
		Text port = find(dialog.getShell());
		// Before any typing, the result is the port passed to the constructor.
		assertEquals(Integer.valueOf(9001), dialog.getNewPort());
		port.setText("9123");
		assertEquals(Integer.valueOf(9123), dialog.getNewPort());
		port.setText("no number");
		// Non-numeric or blank text leaves 9123, the last number parsed, not the original 9001.
		assertEquals(Integer.valueOf(9123), dialog.getNewPort());
		port.setText(" ");
		assertEquals(Integer.valueOf(9123), dialog.getNewPort());
		shell.dispose();
	}

	/**
	 * Returns the first Text found in depth-first order, or null if the tree has none.
	 */
	private static Text find(Control control) {
		if (control instanceof Text) {
			return (Text) control;
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			Text text = find(child);
			if (text != null) {
				return text;
			}
		}
		return null;
	}
}
