/*
 * Modal dialog that reports an error: a formatted message, a detailed report built from
 * configuration, stack trace, system properties and the latest log file, and a red advice banner.
 * show constructs the dialog and makes it visible; because it is modal, that call blocks until the
 * dialog closes. The inherited logging hooks are wrapped so their failures cannot stop the error
 * from being shown, and the OK button, also the default button, disposes the dialog.
 */
package com.valvivan.application.window;

import com.valvivan.application.AbstractApplication;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.FileUtils;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class UnexpectedErrorDialog extends ApplicationDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel;
	private Throwable error;
	private JButton okButton;

	/**
	 * Manual preview using a test application and a two-line exception, with no owner window.
	 */
	public static void main(String[] args) {
		UnexpectedErrorDialog dialog = new UnexpectedErrorDialog(
	   	AbstractApplication.createTestApplication(),
	   	null,
	   	new Exception("bla bla bla\nbla bla bla")
	   );
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	public static void show(AbstractApplication application, Component parent, Throwable error) {
		UnexpectedErrorDialog dialog = new UnexpectedErrorDialog(application, parent, error);
		// Blocks here until the user closes the dialog, since the constructor makes it modal.
		dialog.setVisible(true);
	}

	public UnexpectedErrorDialog(AbstractApplication application, Component parent, Throwable error) {
		// Owns the dialog by the parent's window, or by the parent itself when it is a window; a
		// null parent leaves it without an owner.
		super(application, parent != null ? MiscUtils.getWindowAncestorOrSelf(parent) : null);
		setIconImage(application.getIconImage());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.error = error;
		setModal(true);
		// Replaces the average bounds set by the superclass with the maximum bounds.
		setBounds(MiscUtils.getWindowMaximumBounds());
		BorderLayout borderLayout = new BorderLayout();
		getContentPane().setLayout(borderLayout);
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(10, 10));
		JLabel subTitleControl = new JLabel(getSubTitle());
		subTitleControl.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
		subTitleControl.setHorizontalAlignment(JLabel.CENTER);
		contentPanel.add(subTitleControl, BorderLayout.NORTH);
		JPanel messagesPanel = new JPanel();
		contentPanel.add(messagesPanel, BorderLayout.CENTER);
		messagesPanel.setLayout(new BoxLayout(messagesPanel, BoxLayout.Y_AXIS));
		// The error text comes from the application's error manager, not from the throwable's own
		// message.
		JTextArea messageControl = new JTextArea(getApplication().getErrorManager().formatError(error));
		messageControl.setWrapStyleWord(true);
		messageControl.setLineWrap(true);
		messageControl.setOpaque(false);
		messageControl.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(messageControl);
		scrollPane.setBorder(BorderFactory.createTitledBorder(getMessageAreaCaption()));
		// Minimum height is the text's preferred height plus 50, capped at half the average window
		// height; preferred 40 gives 90, while preferred 400 against an average of 600 gives 300.
		Dimension minimumSize = messageControl.getPreferredSize();
		minimumSize.height += 50;
		minimumSize.height = Math.min(minimumSize.height, MiscUtils.getWindowAverageBounds().height / 2);
		scrollPane.setMinimumSize(minimumSize);
		messagesPanel.add(scrollPane);
		JTextArea detailsControl = new JTextArea(previewDetailedErrorReport());
		detailsControl.setLineWrap(true);
		detailsControl.setWrapStyleWord(true);
		detailsControl.setEditable(false);
		JScrollPane scrollPane_1 = new JScrollPane(detailsControl);
		scrollPane_1.setBorder(BorderFactory.createTitledBorder(getDetailsAreaCaption()));
		messagesPanel.add(scrollPane_1);
		JTextArea adviseControl = new JTextArea(getAdvise());
		messagesPanel.add(adviseControl);
		adviseControl.setWrapStyleWord(true);
		adviseControl.setLineWrap(true);
		adviseControl.setEditable(false);
		// Sets the background in a way meant to hold across look-and-feels, making the advice
		// stand out in red with white text two points larger.
		MiscUtils.setCrossLookAndFeelBackground(adviseControl, Color.RED);
		adviseControl.setForeground(Color.WHITE);
		TextUtils.changeFontSize(adviseControl, adviseControl.getFont().getSize() + 2);
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		okButton = new JButton(getOKButtonCaption());
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOK();
			}
		});
		buttonPane.add(okButton);
		// Makes Enter trigger OK.
		getRootPane().setDefaultButton(okButton);
	}

	@Override
	protected void onInitialization() {
		// Any failure while logging or tracking is swallowed so an error in those services cannot
		// prevent the error dialog from being built.
		try {
			super.onInitialization();
		} catch (Throwable e) {}
	}

	@Override
	protected void onDispose() {
		try {
			// Same for disposal: a failing hook still lets the window be disposed and marked as
			// such.
			super.onDispose();
		} catch (Throwable e) {}
	}

	protected String getReportSendingEnablementCaption() {
		return T.t("Send this report. Enter your email address (to get feedback) :");
	}

	/**
	 * MessageFormat fills {0} with the application name in the translated sentence.
	 */
	protected String getAdvise() {
		return MessageFormat.format(T.t("Make sure that you have installed the latest version of {0}.") + "\n" +
				T.t("Contact the support if the problem persists.")
			, getApplication().getName()
		);
	}

	protected String getDetailsAreaCaption() {
		return T.t("Details");
	}

	protected String getMessageAreaCaption() {
		return T.t("Message");
	}

	protected String getSubTitle() {
		return T.t("An Error Occurred");
	}

	protected String getReportSendingMessage() {
		return T.t("Sending The Report...");
	}

	protected String getOKButtonCaption() {
		return T.t("OK");
	}

	/**
	 * Each section is cut to 1000 characters by truncateNicely so the report stays bounded
	 * whatever the size of configuration, trace, environment or log.
	 */
	private String previewDetailedErrorReport() {
		StringBuilder result = new StringBuilder();
		result.append(
			"- Configuration:\n" +
			TextUtils.truncateNicely(TextUtils.toText(getApplication().getConfiguration().asProperties()), 1000)
		);
		result.append("\n\n");
		result.append(
			"- Stack Trace:\n" +
			TextUtils.truncateNicely(MiscUtils.getPrintedStackTrace(error), 1000)
		);
		result.append("\n\n");
		result.append(
			"- Environment:\n" +
			TextUtils.truncateNicely(TextUtils.toText(System.getProperties()), 1000)
		);
		{
			// Append log contents.
			File lastLogsFile = new File(getApplication().getLog().getFilePath());

			// If the log file does not exist, that section is left out.
			if (lastLogsFile.exists())
				try {
					// The separator sits inside the check so a missing log file leaves no trailing
					// blank section.
					result.append("\n\n");
					result.append(
						"- Last logs:\n" +
						TextUtils.truncateNicely(FileUtils.read(lastLogsFile), 1000)
					);
				} catch (Exception e) {
					// A read failure is logged and the report is returned with the sections
					// gathered so far, since the separator is already appended.
					getApplication().getLog().error(e);
				}
		}
		return result.toString();
	}

	/**
	 * Only closes the dialog; subclasses can override to add actions on OK.
	 */
	protected void onOK() {
		dispose();
	}
}
