/*
 * Shows a checkbox with username and password fields for HTTP basic authentication and keeps them
 * in step with the focused transaction's request in HttpClientModel. The constructor builds the
 * widgets, lays them out and only then attaches listeners, since the listeners reference the
 * created fields. User edits flow from the checkbox item listener and the field document listeners
 * into executeApplyCredentialsAction or executeRemoveCredentialsAction, which replace or clear the
 * request's credentials. Model events flow the other way: a UI mode switch sets which widgets are
 * enabled, and a newly focused transaction is copied into the widgets while isShowingFocusedTx
 * blocks the write-back.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.cyvedex.nettool.httpmodel.HttpBasicAuthCredentials;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxState;

public class AuthenticationViewController {

	/**
	 * Source of the focused transaction and UI mode; the controller registers its own listener on
	 * it in configureUiListeners.
	 */
	private final HttpClientModel toolModel;

	// UI
	private JPanel container;
	private JTextField usernameTextField;
	private JPasswordField passwordField;
	private JCheckBox basicAuthCheckBox;
	/** True while the widgets are filled from a newly focused transaction, which they must not write to. */
	private boolean isShowingFocusedTx;
	private JLabel passwordLabel;
	private JLabel usernameLabel;

	// Resource keys
	private static final String RESOURCE_BASIC_AUTH_PASSWORD_LABEL_LABEL = "AuthenticationViewController.basicAuth.passwordLabel.label";
	private static final String RESOURCE_BASIC_AUTH_USERNAME_LABEL_TEXT = "AuthenticationViewController.basicAuth.usernameLabel.text";
	private static final String RESOURCE_BASIC_AUTH_CHECKBOX_TEXT = "AuthenticationViewController.basicAuth.checkbox.text";

	AuthenticationViewController(HttpClientModel toolModel) {
		this.toolModel = toolModel;
		createWidgets();
		layoutUi();
		configureUiListeners();
	}

	/**
	 * In EDIT mode the checkbox is always enabled, while the fields and their labels follow its
	 * selection, so unchecking greys them out. IN_PROGRESS and VIEW disable every widget. Any
	 * other enum value throws IllegalStateException.
	 */
	private void handleUiModeSwitched(HttpClientModel.UiMode uiMode) {
		switch (uiMode) {
		case EDIT:
			basicAuthCheckBox.setEnabled(true);

			// When called from the item listener this reads the checkbox state after the click.
			final boolean isFieldsEditable = basicAuthCheckBox.isSelected();
			usernameTextField.setEnabled(isFieldsEditable);
			passwordField.setEnabled(isFieldsEditable);
			usernameTextField.setEnabled(isFieldsEditable);
			usernameLabel.setEnabled(isFieldsEditable);
			passwordLabel.setEnabled(isFieldsEditable);
			break;
		case IN_PROGRESS:
		case VIEW:
			basicAuthCheckBox.setEnabled(false);
			usernameTextField.setEnabled(false);
			passwordField.setEnabled(false);
			usernameLabel.setEnabled(false);
			passwordLabel.setEnabled(false);
			break;
		default:
			throw new IllegalStateException("Unknown enum value: " + uiMode);
		}
	}

	/**
	 * Requires a non-null newlyFocusedTx. Credentials count as present when the request returns
	 * non-null credentials; when they are absent only the checkbox is cleared and the field texts
	 * are left as they were.
	 */
	private void handleHttpTxFocused(HttpTxModel previouslyFocusedTx, HttpTxModel newlyFocusedTx) {
		boolean isBasicAuthEnabled = newlyFocusedTx.getRequest().getBasicAuthCredentials() != null;
		// The listeners fired by these changes leave the model alone while isShowingFocusedTx is set.
		isShowingFocusedTx = true;
		// setSelected fires the item listener only if the selection actually changes; that
		// listener then skips the model write because of the flag, and refreshes field enabling
		// only if the checkbox is enabled.
		basicAuthCheckBox.setSelected(isBasicAuthEnabled);
		if (isBasicAuthEnabled) {
			// setText replaces the document text, firing removeUpdate and insertUpdate, so
			// doUpdateModel runs here, but executeApplyCredentialsAction returns early while the
			// flag is set.
			usernameTextField.setText(newlyFocusedTx.getRequest().getBasicAuthCredentials().getUsername());
			passwordField.setText(newlyFocusedTx.getRequest().getBasicAuthCredentials().getPassword());
		}
		isShowingFocusedTx = false;
	}

	/**
	 * Each label is bound to its field with setLabelFor. The password field gets equal minimum,
	 * preferred and maximum sizes, so it stays 100 by 18 pixels.
	 */
	private void createWidgets() {
		basicAuthCheckBox = new JCheckBox(Resources.getString(RESOURCE_BASIC_AUTH_CHECKBOX_TEXT));
		usernameTextField = new JTextField();
		usernameLabel = new JLabel(Resources.getString(RESOURCE_BASIC_AUTH_USERNAME_LABEL_TEXT));
		usernameLabel.setLabelFor(usernameTextField);

		passwordField = new JPasswordField();
		passwordLabel = new JLabel(Resources.getString(RESOURCE_BASIC_AUTH_PASSWORD_LABEL_LABEL));
		passwordLabel.setLabelFor(passwordField);

		passwordField.setPreferredSize(new Dimension(100, 18));
		passwordField.setMaximumSize(new Dimension(100, 18));
		passwordField.setMinimumSize(new Dimension(100, 18));
	}

	/**
	 * Row 0 holds the checkbox across four columns; row 1 holds username label, username field,
	 * password label and password field in columns 2 to 5. The 12 pixel left inset on the username
	 * label indents the row under the checkbox.
	 */
	private void layoutUi() {
		// Basic Auth Panel
		GridBagConstraints authCheckBoxConstraints = new GridBagConstraints();
		authCheckBoxConstraints.gridx = 0;
		authCheckBoxConstraints.gridy = 0;
		authCheckBoxConstraints.gridwidth = 4;
		authCheckBoxConstraints.anchor = GridBagConstraints.WEST;
		authCheckBoxConstraints.ipady = 8;

		GridBagConstraints usernameLabelConstraints = new GridBagConstraints();
		usernameLabelConstraints.gridx = 2;
		usernameLabelConstraints.gridy = 1;
		usernameLabelConstraints.ipadx = 4;
		usernameLabelConstraints.ipady = 4;
		usernameLabelConstraints.insets = new Insets(0, 12, 0, 0);
		usernameLabelConstraints.anchor = GridBagConstraints.EAST;

		GridBagConstraints usernameTextFieldConstraints = new GridBagConstraints();
		usernameTextFieldConstraints.gridx = 3;
		usernameTextFieldConstraints.gridy = 1;
		usernameTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Only the username field has a nonzero weightx, so it takes all extra horizontal width,
		// while the password field with fill NONE keeps its fixed 100 pixels.
		usernameTextFieldConstraints.weightx = 1;
		usernameTextFieldConstraints.anchor = GridBagConstraints.WEST;
		usernameTextFieldConstraints.ipadx = 4;
		usernameTextFieldConstraints.ipady = 4;
		usernameTextFieldConstraints.insets = new Insets(0, 0, 0, 0);

		GridBagConstraints passwordLabelConstraints = new GridBagConstraints();
		passwordLabelConstraints.gridx = 4;
		passwordLabelConstraints.gridy = 1;
		passwordLabelConstraints.anchor = GridBagConstraints.EAST;
		passwordLabelConstraints.ipadx = 4;
		passwordLabelConstraints.ipady = 4;
		passwordLabelConstraints.insets = new Insets(0, 8, 0, 0);

		GridBagConstraints passwordFieldConstraints = new GridBagConstraints();
		passwordFieldConstraints.gridx = 5;
		passwordFieldConstraints.gridy = 1;
		passwordFieldConstraints.weightx = 0;
		passwordFieldConstraints.fill = GridBagConstraints.NONE;
		passwordFieldConstraints.anchor = GridBagConstraints.WEST;
		passwordFieldConstraints.ipadx = 4;
		passwordFieldConstraints.ipady = 4;
		passwordFieldConstraints.insets = new Insets(0, 0, 0, 0);

		usernameTextField.setPreferredSize(new Dimension(200, 18));
		usernameTextField.setMaximumSize(new Dimension(4000, 18));
		usernameTextField.setMinimumSize(new Dimension(100, 18));
		passwordField.setPreferredSize(new Dimension(100, 18));
		passwordField.setMaximumSize(new Dimension(100, 18));
		passwordField.setMinimumSize(new Dimension(100, 18));

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(basicAuthCheckBox, authCheckBoxConstraints);
		panel.add(usernameLabel, usernameLabelConstraints);
		panel.add(usernameTextField, usernameTextFieldConstraints);
		panel.add(passwordLabel, passwordLabelConstraints);
		panel.add(passwordField, passwordFieldConstraints);
		panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
		// Placing the grid panel at BorderLayout.NORTH keeps it at its preferred height at the top
		// instead of stretching it to the container's height.
		container = new JPanel(new BorderLayout());
		container.add(panel, BorderLayout.NORTH);
	}

	/**
	 * Returns the container built in layoutUi, the same instance on every call.
	 */
	JPanel getComponent() {
		return container;
	}

	private void configureUiListeners() {

		basicAuthCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The checkbox is disabled in IN_PROGRESS and VIEW, so a programmatic setSelected
				// in those modes neither touches the model nor changes enabling.
				if (!basicAuthCheckBox.isEnabled())
					return;

				if (!basicAuthCheckBox.isSelected()) {
					executeRemoveCredentialsAction();
				} else {
					executeApplyCredentialsAction();
				}
				// Re-applies enabling for the current mode so the fields follow the new checkbox
				// state.
				handleUiModeSwitched(toolModel.getUiMode());
			}
		});

		DocumentListener authFieldsDocumentListener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				doUpdateModel();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				doUpdateModel();
			}

			// Attribute-only changes carry no text edit, so they do not update the model.
			@Override
			public void changedUpdate(DocumentEvent e) {

			}

			// Writes credentials on every text change, but only while the checkbox is selected and
			// enabled and the focused transaction is NOT_YET_STARTED. It assumes a focused
			// transaction exists and rebuilds the credentials from the full text of both fields
			// each time.
			private void doUpdateModel() {
				if (basicAuthCheckBox.isSelected() && basicAuthCheckBox.isEnabled()
						&& toolModel.getFocusedTx().getTransactionState() == HttpTxState.NOT_YET_STARTED) {
					executeApplyCredentialsAction();
				}
			}
		};

		usernameTextField.getDocument().addDocumentListener(authFieldsDocumentListener);
		passwordField.getDocument().addDocumentListener(authFieldsDocumentListener);

		toolModel.addListener(new HttpClientModelListenerAdapter() {
			@Override
			public void uiModeSwitched(HttpClientModel.UiMode uiMode) {
				handleUiModeSwitched(uiMode);
			}

			@Override
			public void httpTxFocused(HttpTxModel previouslyFocusedTx, HttpTxModel newlyFocusedTx) {
				handleHttpTxFocused(previouslyFocusedTx, newlyFocusedTx);
			}
		});

		// Selecting all on focus lets typing replace the whole value. The cast holds because this
		// listener is attached only to the two text fields below.
		FocusListener fl = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				((JTextComponent) e.getComponent()).selectAll();
			}
		};

		usernameTextField.addFocusListener(fl);
		passwordField.addFocusListener(fl);

	}

	/**
	 * Returns without touching the model while a focused transaction is being shown; otherwise
	 * removes the credentials from the focused request.
	 */
	private void executeRemoveCredentialsAction() {
		if (isShowingFocusedTx)
			return;
		toolModel.getFocusedTx().getRequest().clearBasicAuthCredentials();
	}

	/**
	 * Builds new credentials from the current field contents; empty fields give empty strings, not
	 * null. The password char array is turned into a String for the credentials object.
	 */
	private void executeApplyCredentialsAction() {
		if (isShowingFocusedTx)
			return;
		String username = usernameTextField.getText();
		String password = String.valueOf(passwordField.getPassword());

		HttpBasicAuthCredentials credentials = new HttpBasicAuthCredentials(username, password);
		toolModel.getFocusedTx().getRequest().setBasicAuthCredentials(credentials);
	}

}
