/*
 * Builds a panel for editing an HTTP request's proxy host and port and its proxy Basic-auth
 * credentials, and keeps it in step with the client model's focused transaction. Data flows both
 * ways. Model events copy the newly focused request into the widgets and set which widgets are
 * enabled for the UI mode, while checkbox and text listeners write the user's edits back into the
 * focused request. The isShowingFocusedTx flag keeps the two flows apart, so filling the widgets
 * from a transaction does not write back into it.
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
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.cyvedex.nettool.httpmodel.HttpBasicAuthCredentials;
import net.cyvedex.nettool.httpmodel.HttpProxy;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxState;
import net.cyvedex.swing.WholeNumberField;

public class ProxyViewController {

	/**
	 * Resource bundle keys passed to Resources.getString for the checkbox and label captions.
	 */
	private static final String RESOURCE_BASIC_AUTH_PASSWORD_LABEL_LABEL = "ProxyViewController.basicAuth.passwordLabel.label";
	private static final String RESOURCE_BASIC_AUTH_USERNAME_LABEL_TEXT = "ProxyViewController.basicAuth.usernameLabel.text";
	private static final String RESOURCE_BASIC_AUTH_CHECKBOX_TEXT = "ProxyViewController.basicAuth.checkbox.text";
	private static final String RESOURCE_PROXY_CHECKBOX_TEXT = "ProxyViewController.proxy.checkbox.text";
	private static final String RESOURCE_PROXY_HOSTFIELD_LABEL = "ProxyViewController.proxy.hostnameLabel.text";
	private static final String RESOURCE_PROXY_PORTFIELD_LABEL = "ProxyViewController.proxy.portLabel.text";

	/**
	 * Source of the focused transaction and the UI mode. Every edit made in this panel is written
	 * into its focused transaction's request.
	 */
	private final HttpClientModel toolModel;
	
	/**
	 * Outer panel handed out by getComponent. It is assigned only in layoutUi.
	 */
	private JPanel container;
	
	private JTextField usernameTextField;
	private JPasswordField passwordField;

	private JTextField proxyHostTextField;

	private JTextField proxyPortTextField;

	private JCheckBox proxyAuthCheckBox;
	/** True while the widgets are filled from a newly focused transaction, which they must not write to. */
	private boolean isShowingFocusedTx;

	private JCheckBox proxyCheckBox;

	private JLabel passwordLabel;

	private JLabel usernameLabel;

	private JLabel proxyHostLabel;
	
	private JLabel proxyPortLabel;

	/**
	 * Order matters: layoutUi and configureUiListeners both dereference the widgets made by
	 * createWidgets. Listeners are added after the fields get their starting text, so that text
	 * fires no document events into the model.
	 */
	ProxyViewController(HttpClientModel toolModel) {
		this.toolModel = toolModel;
		createWidgets();
		layoutUi();
		configureUiListeners();
	}

	private void layoutUi() {
		
		// Grid plan: row 0 holds the proxy checkbox, row 2 the host and port pairs, row 3 a
		// 10-pixel strut and row 4 the auth checkbox. Row 5 holds the username and password pairs.
		// Labels sit in columns 2 and 4 and fields in columns 3 and 5.
		GridBagConstraints proxyCheckBoxConstraints = new GridBagConstraints();
		proxyCheckBoxConstraints.gridx = 0;
		proxyCheckBoxConstraints.gridy = 0;
		proxyCheckBoxConstraints.gridwidth = 4;
		proxyCheckBoxConstraints.anchor = GridBagConstraints.WEST;
		proxyCheckBoxConstraints.ipady = 8;

		GridBagConstraints proxyHostLabelConstraints = new GridBagConstraints();
		proxyHostLabelConstraints.gridx = 2;
		proxyHostLabelConstraints.ipady = 4;
		proxyHostLabelConstraints.ipadx = 4;
		proxyHostLabelConstraints.anchor = GridBagConstraints.EAST;
		proxyHostLabelConstraints.insets = new Insets(0, 12, 0, 0);
		proxyHostLabelConstraints.gridy  = 2;

		GridBagConstraints proxyHostTextFieldConstraints = new GridBagConstraints();
		proxyHostTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		proxyHostTextFieldConstraints.gridy = 2;
		// Only the host and username fields carry weightx, so they take up extra width while the
		// port and password fields keep fixed widths.
		proxyHostTextFieldConstraints.weightx = 1.0;
		proxyHostTextFieldConstraints.anchor = GridBagConstraints.WEST;
		proxyHostTextFieldConstraints.ipadx = 4;
		proxyHostTextFieldConstraints.ipady = 4;
		proxyHostTextFieldConstraints.gridx = 3;
		proxyHostTextFieldConstraints.insets = new Insets(0, 0, 0, 0);
		
		GridBagConstraints proxyPortLabelConstraints = new GridBagConstraints();
		proxyPortLabelConstraints.gridx = 4;
		proxyPortLabelConstraints.anchor = GridBagConstraints.EAST;
		proxyPortLabelConstraints.ipadx = 4;
		proxyPortLabelConstraints.ipady = 4;
		proxyPortLabelConstraints.insets = new Insets(0, 8, 0, 0);
		proxyPortLabelConstraints.gridy = 2;
		
		GridBagConstraints proxyPortTextFieldConstraints = new GridBagConstraints();
		proxyPortTextFieldConstraints.fill = GridBagConstraints.NONE;
		proxyPortTextFieldConstraints.gridy = 2;
		proxyPortTextFieldConstraints.anchor = GridBagConstraints.WEST;
		proxyPortTextFieldConstraints.ipadx = 4;
		proxyPortTextFieldConstraints.ipady = 4;
		proxyPortTextFieldConstraints.gridx = 5;
		proxyPortTextFieldConstraints.insets = new Insets(0, 0, 0, 0);
		
		GridBagConstraints verticalStrutConstraints = new GridBagConstraints();
		verticalStrutConstraints.gridx = 0;
		verticalStrutConstraints.gridy  = 3;
		verticalStrutConstraints.gridwidth = 5;

		
		GridBagConstraints authCheckBoxConstraints = new GridBagConstraints();
		authCheckBoxConstraints.gridx = 0;
		authCheckBoxConstraints.gridy = 4;
		authCheckBoxConstraints.gridwidth = 4;
		authCheckBoxConstraints.anchor = GridBagConstraints.WEST;
		authCheckBoxConstraints.ipady = 8;

		GridBagConstraints usernameLabelConstraints = new GridBagConstraints();
		usernameLabelConstraints.gridx = 2;
		usernameLabelConstraints.ipadx = 4;
		usernameLabelConstraints.ipady = 4;
		usernameLabelConstraints.insets = new Insets(0, 12, 0, 0);
		usernameLabelConstraints.gridy  = 5;
		usernameLabelConstraints.anchor = GridBagConstraints.EAST;

		GridBagConstraints usernameTextFieldConstraints = new GridBagConstraints();
		usernameTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		usernameTextFieldConstraints.gridy = 5;
		usernameTextFieldConstraints.weightx = 1.0;
		usernameTextFieldConstraints.anchor = GridBagConstraints.WEST;
		usernameTextFieldConstraints.ipadx = 4;
		usernameTextFieldConstraints.ipady = 4;
		usernameTextFieldConstraints.gridx = 3;
		usernameTextFieldConstraints.insets = new Insets(0, 0, 0, 0);
		
		GridBagConstraints passwordLabelConstraints = new GridBagConstraints();
		passwordLabelConstraints.gridx = 4;
		passwordLabelConstraints.anchor = GridBagConstraints.EAST;
		passwordLabelConstraints.ipadx = 4;
		passwordLabelConstraints.ipady = 4;
		passwordLabelConstraints.gridy = 5;
		passwordLabelConstraints.insets = new Insets(0, 8, 0, 0);
		
		GridBagConstraints passwordFieldConstraints = new GridBagConstraints();
		passwordFieldConstraints.fill = GridBagConstraints.NONE;
		passwordFieldConstraints.gridy = 5;
		passwordFieldConstraints.anchor = GridBagConstraints.WEST;
		passwordFieldConstraints.ipadx = 4;
		passwordFieldConstraints.ipady = 4;
		passwordFieldConstraints.gridx = 5;
		passwordFieldConstraints.insets = new Insets(0, 0, 0, 0);
		
		// The fields are 18 pixels high. The port and password fields get equal minimum, preferred
		// and maximum widths, 48 and 100, so they never stretch.
		proxyHostTextField.setPreferredSize(new java.awt.Dimension(200, 18));
		proxyHostTextField.setMaximumSize(new java.awt.Dimension(4000, 18));
		proxyHostTextField.setMinimumSize(new java.awt.Dimension(100, 18));
		proxyPortTextField.setPreferredSize(new java.awt.Dimension(48, 18));
		proxyPortTextField.setMaximumSize(new java.awt.Dimension(48, 18));
		proxyPortTextField.setMinimumSize(new java.awt.Dimension(48, 18));

		usernameTextField.setPreferredSize(new java.awt.Dimension(200, 18));
		usernameTextField.setMaximumSize(new java.awt.Dimension(4000, 18));
		usernameTextField.setMinimumSize(new java.awt.Dimension(100, 18));
		passwordField.setPreferredSize(new java.awt.Dimension(100, 18));
		passwordField.setMaximumSize(new java.awt.Dimension(100, 18));
		passwordField.setMinimumSize(new java.awt.Dimension(100, 18));

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		panel.add(proxyCheckBox, proxyCheckBoxConstraints);
		panel.add(proxyHostLabel, proxyHostLabelConstraints);
		panel.add(proxyHostTextField, proxyHostTextFieldConstraints);
		
		panel.add(proxyPortLabel, proxyPortLabelConstraints);
		panel.add(proxyPortTextField, proxyPortTextFieldConstraints);
		
		panel.add(Box.createVerticalStrut(10), verticalStrutConstraints);
		
		panel.add(proxyAuthCheckBox, authCheckBoxConstraints);
		panel.add(usernameLabel, usernameLabelConstraints);
		panel.add(usernameTextField, usernameTextFieldConstraints);
		panel.add(passwordLabel, passwordLabelConstraints);
		panel.add(passwordField, passwordFieldConstraints);

		panel.setBorder(
				BorderFactory.createEmptyBorder(4, 8, 2, 8)
		);
		
		// Putting the grid in NORTH of a BorderLayout keeps it at its preferred height, at the
		// top, when the container is taller.
		container = new JPanel(new BorderLayout());
		container.add(panel, BorderLayout.NORTH);
	}


	/**
	 * Handles UI mode switched.
	 */
	private void handleUiModeSwitched(HttpClientModel.UiMode uiMode) {
		// EDIT enables both checkboxes, and each group of fields follows its checkbox. For
		// example, proxy ticked and auth unticked leaves host and port editable and username and
		// password disabled. IN_PROGRESS and VIEW disable every widget.
		switch(uiMode) {
		case EDIT:
			proxyCheckBox.setEnabled(true);
			boolean isProxyFieldsEditable = proxyCheckBox.isSelected();
			proxyHostLabel.setEnabled(isProxyFieldsEditable);
			proxyHostTextField.setEnabled(isProxyFieldsEditable);
			proxyPortLabel.setEnabled(isProxyFieldsEditable);
			proxyPortTextField.setEnabled(isProxyFieldsEditable);
			
			proxyAuthCheckBox.setEnabled(true);

			boolean isAuthFieldsEditable = proxyAuthCheckBox.isSelected(); 
			usernameLabel.setEnabled(isAuthFieldsEditable);
			usernameTextField.setEnabled(isAuthFieldsEditable);
			passwordLabel.setEnabled(isAuthFieldsEditable);
			passwordField.setEnabled(isAuthFieldsEditable);
			break;
		case IN_PROGRESS:
		case VIEW:
			proxyCheckBox.setEnabled(false);
			proxyHostLabel.setEnabled(false);
			proxyHostTextField.setEnabled(false);
			proxyPortLabel.setEnabled(false);
			proxyPortTextField.setEnabled(false);
			
			proxyAuthCheckBox.setEnabled(false);
			usernameTextField.setEnabled(false);
			passwordField.setEnabled(false);
			usernameLabel.setEnabled(false);
			passwordLabel.setEnabled(false);
			break;
		default:
			// Fails fast if a UiMode value is added without a case here.
			throw new IllegalStateException("Unknown enum value: " + uiMode);
		}
	}

	/**
	 * Expects a non-null newly focused transaction, since its request is read at once. When the
	 * request has no credentials or no proxy, only the checkbox is cleared, and the text fields
	 * keep the previous transaction's values.
	 */
	private void handleHttpTxFocused(HttpTxModel previouslyFocusedTx, HttpTxModel newlyFocusedTx) {
		// The listeners fired by these changes leave the model alone while isShowingFocusedTx is set.
		isShowingFocusedTx = true;
		boolean isProxyAuthEnabled = newlyFocusedTx.getRequest().getProxyAuthCredentials() != null;
		// When the selection changes, setSelected fires the checkbox's item listener. With the
		// flag set, that listener skips the model write but still runs handleUiModeSwitched, so
		// field enablement follows the new selection.
		proxyAuthCheckBox.setSelected(isProxyAuthEnabled);
		
		if(isProxyAuthEnabled) {
			usernameTextField.setText(newlyFocusedTx.getRequest().getProxyAuthCredentials().getUsername());
			passwordField.setText(newlyFocusedTx.getRequest().getProxyAuthCredentials().getPassword());
		}
		
		boolean isProxyEnabled = newlyFocusedTx.getRequest().getProxy() != null;
		proxyCheckBox.setSelected(isProxyEnabled);
		if(isProxyEnabled) {
			// Each setText fires document events. Without the flag, setting the host before the
			// port would write a proxy into this request that pairs the new host with the old
			// transaction's port.
			proxyHostTextField.setText(newlyFocusedTx.getRequest().getProxy().getProxyHost());
			proxyPortTextField.setText(Integer.toString(newlyFocusedTx.getRequest().getProxy().getProxyPort()));
		}
		isShowingFocusedTx = false;
	}

	private void createWidgets() {
		proxyAuthCheckBox = new JCheckBox(Resources.getString(RESOURCE_BASIC_AUTH_CHECKBOX_TEXT));
		proxyCheckBox = new JCheckBox(Resources.getString(RESOURCE_PROXY_CHECKBOX_TEXT));

		// The host field starts as localhost. It reaches a request only when the proxy checkbox is
		// ticked or a proxy field is edited while it is ticked.
		proxyHostTextField = new JTextField("localhost");
		proxyHostLabel = new JLabel(Resources.getString(RESOURCE_PROXY_HOSTFIELD_LABEL));
		proxyHostLabel.setLabelFor(proxyHostTextField);
		
		proxyPortTextField = new WholeNumberField(80, 5);
		proxyPortLabel = new JLabel(Resources.getString(RESOURCE_PROXY_PORTFIELD_LABEL));
		proxyPortLabel.setLabelFor(proxyPortTextField);
		
		
		usernameTextField = new JTextField();
		usernameLabel = new JLabel(Resources.getString(RESOURCE_BASIC_AUTH_USERNAME_LABEL_TEXT));
		usernameLabel.setLabelFor(usernameTextField);
		
		passwordField = new JPasswordField();
		passwordLabel = new JLabel(Resources.getString(RESOURCE_BASIC_AUTH_PASSWORD_LABEL_LABEL));
		passwordLabel.setLabelFor(passwordField);
	}

	JPanel getComponent() {
		return container;
	}


	private HttpProxy getProxyFromUi() {
		
		// An empty port field gives the default port 80, for example while the user clears the
		// field to retype it. Otherwise the text is parsed, so "8080" gives 8080, and text that
		// Integer.valueOf cannot parse throws NumberFormatException.
		int proxyPort = 80;
		if(proxyPortTextField.getText().length() > 0) {
			proxyPort = Integer.valueOf(proxyPortTextField.getText());
		}
		
		// A new HttpProxy is built on each call, so each keystroke in the host or port field hands
		// the request a fresh proxy object.
		return new HttpProxy(proxyHostTextField.getText(), proxyPort);
	}

	
	
	private void configureUiListeners() {
		
		proxyCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The checkbox is disabled only by handleUiModeSwitched in IN_PROGRESS or VIEW
				// mode. In those modes a setSelected made on focus change must change nothing.
				if(!proxyCheckBox.isEnabled()) {
					return;
				}
				
				// Only a request that has not yet started is edited, and only when the change
				// comes from the user rather than from showing a newly focused transaction.
				if(toolModel.getFocusedTx().getTransactionState() == HttpTxState.NOT_YET_STARTED && !isShowingFocusedTx) {
					boolean isProxySelected = proxyCheckBox.isSelected();
					proxyHostLabel.setEnabled(isProxySelected);
					proxyHostTextField.setEnabled(isProxySelected);
					proxyPortLabel.setEnabled(isProxySelected);
					proxyPortTextField.setEnabled(isProxySelected);
					
					if(isProxySelected) {
						toolModel.getFocusedTx().getRequest().setProxy(getProxyFromUi());
					} else {
						toolModel.getFocusedTx().getRequest().setProxy(null);
					}
				}
				// Runs even when the write was skipped, so the host and port fields end up enabled
				// or disabled to match the checkbox and the current mode.
				handleUiModeSwitched(toolModel.getUiMode());
			}
		});

		proxyAuthCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if(!proxyAuthCheckBox.isEnabled()) {
					return;
				}
				
				// There is no flag check here: executeRemoveCredentialsAction and
				// executeApplyCredentialsAction each return early while isShowingFocusedTx is set.
				if(toolModel.getFocusedTx().getTransactionState() == HttpTxState.NOT_YET_STARTED) {
					if(!proxyAuthCheckBox.isSelected()) {
						executeRemoveCredentialsAction();
					} else {
						executeApplyCredentialsAction();
					}
				}
				handleUiModeSwitched(toolModel.getUiMode());
			}
		});
		

		// Model events drive the display: mode changes set which widgets are enabled, and focus
		// changes copy the new transaction into the widgets.
		toolModel.addListener(new HttpClientModelListenerAdapter() {

			@Override
			public void uiModeSwitched(HttpClientModel.UiMode uiMode) {
				ProxyViewController.this.handleUiModeSwitched(uiMode);
			}

			@Override
			public void httpTxFocused(HttpTxModel previouslyFocusedTx,
					HttpTxModel newlyFocusedTx) {
				ProxyViewController.this.handleHttpTxFocused(previouslyFocusedTx, newlyFocusedTx);
			}
		});		
		
		
		// proxy changed listener
		DocumentListener proxyFieldsDocumentListener = new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				doUpdateModel();
			}
			
			public void insertUpdate(DocumentEvent e) {
				doUpdateModel();
			}
			
			// changedUpdate reports attribute changes, not inserted or removed text, so there is
			// nothing to copy.
			public void changedUpdate(DocumentEvent e) {
			}
			
			private void doUpdateModel() {
				// The enabled check limits writes to EDIT mode. The selected check limits them to
				// requests that use a proxy.
				if(proxyCheckBox.isSelected() && proxyCheckBox.isEnabled() && !isShowingFocusedTx) {
					HttpProxy proxy = getProxyFromUi();
					toolModel.getFocusedTx().getRequest().setProxy(proxy);
				}
			}
		};
		proxyHostTextField.getDocument().addDocumentListener(proxyFieldsDocumentListener);
		proxyPortTextField.getDocument().addDocumentListener(proxyFieldsDocumentListener);

		
		
		// credentials changed listener
		DocumentListener authFieldsDocumentListener = new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				doUpdateModel();
			}
			
			public void insertUpdate(DocumentEvent e) {
				doUpdateModel();
			}
			
			public void changedUpdate(DocumentEvent e) {
			}
			
			private void doUpdateModel() {
				// Each insert or removal in either field replaces the request's credentials with a
				// new object built from both current values. executeApplyCredentialsAction skips
				// the write while a transaction is being shown.
				if(proxyAuthCheckBox.isSelected() && proxyAuthCheckBox.isEnabled()) {
					executeApplyCredentialsAction();
				}
			}
		};
		usernameTextField.getDocument().addDocumentListener(authFieldsDocumentListener);
		passwordField.getDocument().addDocumentListener(authFieldsDocumentListener);
		
		
		// text component focus listener.
		FocusListener selectAllFocusListener = new FocusAdapter() {
			// The cast holds because this listener is added only to the four text fields below.
			@Override
			public void focusGained(FocusEvent e) {
				((JTextComponent)e.getComponent()).selectAll();
			}
		};
		usernameTextField.addFocusListener(selectAllFocusListener);
		passwordField.addFocusListener(selectAllFocusListener);
		proxyPortTextField.addFocusListener(selectAllFocusListener);
		proxyHostTextField.addFocusListener(selectAllFocusListener);
	}

	private void executeRemoveCredentialsAction() {
		// Returns early while the widgets are filled from a transaction, for example when its
		// missing credentials untick the checkbox.
		if(isShowingFocusedTx)
			return;
		toolModel.getFocusedTx().getRequest().clearProxyAuthCredentials();
	}
	
	private void executeApplyCredentialsAction() {
		if(isShowingFocusedTx)
			return;
		String username = usernameTextField.getText();
		// getPassword returns a char array, which String.valueOf turns into the password string.
		String password = String.valueOf(passwordField.getPassword());
		HttpBasicAuthCredentials credentials = new HttpBasicAuthCredentials(username, password);
		toolModel.getFocusedTx().getRequest().setProxyAuthorizationCredentials(credentials);
	}	
	
}
