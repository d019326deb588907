/*
 * Builds and opens the unlock window: a greeting addressed to the first word of QueryEngine's
 * display name, an image that opens a payment page in the default browser, a code field and an
 * Unlock button. The code goes to QueryEngine.registerLicence; true shows a thank-you box and
 * disposes the window, false logs and shows an invalid-code box, and
 * LicenceForAnotherPersonException shows an account-mismatch box. Only the true branch closes the
 * window, so the user can try again after either error.
 */
package ui;

import com.swtdesigner.SWTResourceManager;

import db.QueryEngine;

import engine.SettingsLoader;

import exception.LicenceForAnotherPersonException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RegisterApp {
	private static final Logger logger = Logger.getRootLogger();

	static {
		// configure log4j
		BasicConfigurator.resetConfiguration();
		// configure log4j
		BasicConfigurator.configure();
		// Same log4j setup as LoginWindow, repeated here so it runs whichever of the two classes
		// loads first.
		PropertyConfigurator.configure("log4j/log4j.properties");
	}

	/**
	 * All widgets and listeners are created in the constructor, which ends by opening the shell;
	 * the instance itself holds no state.
	 */
	public RegisterApp() {
		final Shell shell = new Shell();
		shell.setSize(500, 344);
		shell.setText("Racing Rivals");
		GridLayout gl_shell = new GridLayout(1, false);
		shell.setLayout(gl_shell);
		shell.setImage(SWTResourceManager.getImage(UI.class, "/flag.png"));

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		composite.setBounds(0, 0, 440, 268);
		composite.setLayout(new GridLayout(2, false));

		// A null display name gives an empty name in the greeting; otherwise only the text before
		// the first space is kept, so a two-word name yields just its first word.
		String buyerName = QueryEngine.getDisplayName() != null ? QueryEngine.getDisplayName().split(" ")[0] : "";

		Label label = new Label(composite, SWT.NONE | SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		label.setText("Hi " + buyerName + ",\n\nThis version of Racing Rivals is unregistered and supports retrieval of " +
				20 + " race results (" + 10 + " road, " +
				10 + " oval).\n\n" +
				"If you have found Racing Rivals useful please consider supporting development by purchasing an " +
				"unlock code which will enable full application functionality and unlimited race history retrieval.\n\n" +
				"After purchasing, your unlock code will be emailed directly to your PayPal registered email address.  " +
				"Once received, enter the code below to unlock.");

		Label lblNewLabel = new Label(composite, SWT.NONE);
		GridData gd_lblNewLabel = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
		gd_lblNewLabel.heightHint = 80;
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		lblNewLabel.setImage(SWTResourceManager.getImage(UI.class, "/btn_buynowCC_LG.gif"));

		lblNewLabel.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {}

			// Fires on mouse press; the customer id from SettingsLoader is appended as the last
			// query parameter of the link.
			public void mouseDown(MouseEvent e) {
				Program.launch("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID&on0=custid&os0=" + SettingsLoader.getCustId());
			}

			public void mouseDoubleClick(MouseEvent e) {}
		});

		final Text unlockTextField = new Text(composite, SWT.BORDER);
		GridData gd_text = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_text.widthHint = 150;
		unlockTextField.setLayoutData(gd_text);

		unlockTextField.setText("Enter Unlock Code Here");
		// Clears the placeholder whenever focus arrives, but after the first focus loss the
		// listener removes itself, so later focus keeps whatever the user typed.
		unlockTextField.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				unlockTextField.removeFocusListener(this);
			}

			public void focusGained(FocusEvent e) {
				unlockTextField.setText("");
				unlockTextField.redraw();
			}
		});

		Button unlockButton = new Button(composite, SWT.NONE);
		unlockButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		unlockButton.setText("Unlock");

		unlockButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				try {
					// The code is sent exactly as typed, with no trimming, which is why the error
					// text warns about case and special characters.
					if (QueryEngine.registerLicence(unlockTextField.getText())) {
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
						messageBox.setText("Thank you!");
						messageBox.setMessage("Thanks " + buyerName + " - your support is appreciated!");
						messageBox.open();
						// MessageBox.open blocks until the user dismisses the box, so the shell is
						// disposed only after the thank-you is read.
						shell.dispose();
					} else {
						logger.error("Error accepting licence code " + unlockTextField.getText());
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						messageBox.setText("Error");
						messageBox.setMessage("Unlock code invalid\n\nPlease check the code recieved via email and try again.  " +
								"Take care with case sensitivity and any special characters.\n\nIf the problem persists " +
								"please email help@support.example for help.");
						messageBox.open();
					}
				} catch (LicenceForAnotherPersonException ex) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					messageBox.setText("Error");
					messageBox.setMessage("Unlock code not valid for this iRacing account\n\nPlease check the code recieved " +
							"via email and try again.  Take care with case sensitivity and any special characters.\n\n" +
							"If the problem persists please email help@support.example for help.");
					messageBox.open();
				}
			}
		});

		shell.setFocus();
		shell.open();
		shell.layout();
	}
}
