package com.lanronia.repository;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RepositoryPortDialog extends Dialog implements Listener {
	/**
	 * TextBox to record the new port
	 */
	private Text txtPort = null;
	private Integer oldPort;
	private Integer newPort;
	/**
	 * Constructor
	 * 
	 * @param shell
	 * @param oldPort
	 */
	public RepositoryPortDialog(Shell shell, Integer oldPort) {
		super(shell);
		this.oldPort = oldPort;
	}
	/**
	 * Get the entered new port
	 * 
	 * @return new port
	 */
	public Integer getNewPort() {
		return newPort;
	}
	/**
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite control = (Composite) super.createDialogArea(parent);

		// build the UI elements
		createPortControl(control);

		return control;
	}
	/**
	 * @see Dialog#configureShell(Shell)
	 */
	protected void configureShell(Shell shell){
		super.configureShell(shell);
		shell.setText(Messages.RepositoryPortDialog_PortAlreadyInUse);
	}
	/**
	 * 
	 * Creates the port composite.
	 * @param parent - container for the composite
	 */
	private void createPortControl(Composite parent) {

		// Define container & grid data
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createPortSection(container);
		// Listeners are added before populateView so the initial text is parsed as well.
		addListeners();
		populateView();
	}
	/**
	 * Adds port section
	 * @param parent
	 */
	private void createPortSection(Composite parent) {

		// label new port
		Label lblPort = new Label(parent, SWT.NONE);
		// The label spans two of the three grid columns, leaving one for the text box.
		GridData dLblPort = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		lblPort.setLayoutData(dLblPort);
		lblPort.setText(Messages.RepositoryPortDialog_NewPort);

		// textbox port
		txtPort = new Text(parent, SWT.BORDER);
		GridData dTxtPort = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		txtPort.setLayoutData(dTxtPort);
	}
	/**
	 * Fills the port text box with the old port
	 */
	private void populateView() {
		// A null old port shows an empty field; setText fires Modify, so a given old port also
		// becomes the initial new port.
		txtPort.setText(oldPort==null?"":oldPort.toString());
	}
	/**
	 * Add listeners to components
	 */
	private void addListeners() {
		txtPort.addListener(SWT.Modify, this);
	}
	/**
	 * handle event for components events
	 */
	public void handleEvent(Event event) {
		if(event.widget==txtPort){
			String  portStr = txtPort.getText();
			// Blank text leaves the last parsed port in place rather than clearing it.
			if(portStr!=null&&portStr.trim().length()>0) try{
				// Text that does not parse as an integer is ignored, so getNewPort returns the
				// last valid value or null if none was ever typed.
				newPort = Integer.parseInt(portStr);
			}catch(NumberFormatException e){ /*Most likely string not integer*/}
		}
	}
}
