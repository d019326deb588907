/*
 * Builds and opens the login window on one shared static Shell, prefilling the email, password and
 * remember checkbox from values held by UI. Login, or Enter in the password field, copies both
 * fields into UI, sets the main shell's cursor, calls UI.performSync and disposes the window;
 * Cancel only disposes it. Every disposal, including closing from the window frame, runs the
 * dispose listener that unlocks the UI. Toggling the checkbox passes its state straight to
 * UI.setRememberLogon.
 */
package ui;

import com.swtdesigner.SWTResourceManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginWindow {
	private static final Logger logger = Logger.getRootLogger();
	/**
	 * Created when the class loads and replaced in displayLogon once disposed, because a disposed
	 * Shell cannot be opened again.
	 */
	private static Shell loginBox = new Shell();

	static {
		// configure log4j
		BasicConfigurator.resetConfiguration();
		// configure log4j
		BasicConfigurator.configure();
		// The properties file is read after the basic setup, so its settings are applied last.
		PropertyConfigurator.configure("log4j/log4j.properties");
	}

	/**
	 * Builds the whole widget tree on loginBox and then opens it; nothing is returned, and results
	 * reach UI only through the listeners.
	 */
	static void displayLogon() {
		if (loginBox.isDisposed()) {
			// user may have closed the iRacing login window by pressing the cross, prepare to show the box again
			loginBox = new Shell();
		}
		loginBox.setImage(SWTResourceManager.getImage(UI.class,
				"/flag.png"));

		// Every way the window closes ends in dispose, so this is the one place the UI lock is
		// released.
		loginBox.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// ensure the UI is not locked as the login window has closed
				UI.lockUI(false);
			}
		});

		loginBox.setSize(511, 274);
		loginBox.setText("Login to iRacing.com");
		// Two columns: the field composite and the disclaimer span both, while Login and Cancel
		// take one cell each on a shared row.
		GridLayout gl_loginBox = new GridLayout(2, false);
		gl_loginBox.marginBottom = 5;
		gl_loginBox.marginTop = 5;
		gl_loginBox.marginRight = 5;
		gl_loginBox.marginLeft = 5;
		loginBox.setLayout(gl_loginBox);

		Composite composite = new Composite(loginBox, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		composite.setLayout(new GridLayout(2, false));

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblNewLabel.setText("Please enter your iRacing.com login information below :");
		// These two empty labels fill one row of the two-column composite, leaving a blank line
		// under the heading.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);

		Label lblNewLabel1 = new Label(composite, SWT.NONE);
		lblNewLabel1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel1.setAlignment(SWT.RIGHT);
		lblNewLabel1.setText("        Email address :");

		final Text usernamePrompt = new Text(composite, SWT.BORDER);
		GridData gd_text = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_text.widthHint = 175;
		usernamePrompt.setLayoutData(gd_text);
		String username = UI.getUsername();
		// Only a non-empty stored value is copied in, so the field stays blank when UI has none.
		if (username != null && !"".equals(username)) {
			usernamePrompt.setText(username);
		}

		Label lblNewLabel2 = new Label(composite, SWT.NONE);
		lblNewLabel2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel2.setAlignment(SWT.RIGHT);
		lblNewLabel2.setText("Password :");

		final Text passwordPrompt = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		GridData gd_text_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_text_1.widthHint = 175;
		passwordPrompt.setLayoutData(gd_text_1);
		String password = UI.getPassword();
		if (password != null && !"".equals(password)) {
			passwordPrompt.setText(password);
		}
		// An empty cell in the first column keeps the checkbox under the input fields in the
		// second column.
		new Label(composite, SWT.NONE);

		final Button saveLogon = new Button(composite, SWT.CHECK);
		saveLogon.setSelection(UI.isRememberLogon());
		saveLogon.setText("Remember Password");

		saveLogon.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				logger.debug("setting Remember Logon choice to : " + saveLogon.getSelection());
				UI.setRememberLogon(saveLogon.getSelection());
			}
		});

		// Created at this point so it takes the first cell of the row below the composite; Cancel,
		// created next, takes the second.
		final Button loginButton = new Button(loginBox, SWT.NONE);
		// DefaultSelection fires when Enter is pressed in the password field, and it runs the same
		// steps as the Login button.
		passwordPrompt.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				UI.setUsername(usernamePrompt.getText());
				UI.setPassword(passwordPrompt.getText());
				UI.shell.setCursor(UI.getCursorPartial());
				// Both fields are stored in UI before performSync is called, and the window is
				// disposed only once that call returns.
				UI.performSync();
				loginBox.dispose();
			}

		});

		// Login aligns right and Cancel aligns left, and both grab spare width, so the pair meets
		// near the middle.
		GridData gd_btnNewButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_btnNewButton.verticalIndent = 5;
		gd_btnNewButton.widthHint = 80;
		loginButton.setLayoutData(gd_btnNewButton);

		loginButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				UI.setUsername(usernamePrompt.getText());
				UI.setPassword(passwordPrompt.getText());
				UI.shell.setCursor(UI.getCursorPartial());
				UI.performSync();
				loginBox.dispose();
			}
		});

		loginButton.setText("Login");

		Button btnNewButton = new Button(loginBox, SWT.NONE);
		GridData gd_btnNewButton_1 = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnNewButton_1.verticalIndent = 5;
		gd_btnNewButton_1.widthHint = 80;
		btnNewButton.setLayoutData(gd_btnNewButton_1);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				loginBox.dispose();
			}
		});
		btnNewButton.setText("Cancel");

		StyledText styledText = new StyledText(loginBox, SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
		GridData gd_styledText = new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1);
		gd_styledText.verticalIndent = 5;
		styledText.setLayoutData(gd_styledText);
		styledText.setBottomMargin(5);
		styledText.setTopMargin(5);
		styledText.setRightMargin(5);
		styledText.setLeftMargin(5);
		styledText.setMarginColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		styledText.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.NORMAL));
		styledText.setText("Please note Racing Rivals is not an official iRacing.com utility.  Your login information is used to connect to the iRacing.com service and retrieve your race result data.  Login information is used only to authenticate with the iRacing.com service.");

		// The field only holds text here if a stored password was prefilled above.
		if (!"".equals(passwordPrompt.getText())) {
			// if we have a saved password we'll take a guess that it will work and set focus to Login button rather than
			// leaving the user to have to hit enter in the password field
			loginButton.setFocus();
		}

		// layout runs after open so the GridLayout sizes the widgets within the fixed 511 by 274
		// window.
		loginBox.open();
		loginBox.layout();
	}

	private LoginWindow() {}
}
