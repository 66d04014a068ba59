/*
 * Builds a modal dialog with no owner frame, made of a read-only key field, an explanatory label
 * and an OK button that disposes the dialog. The constructor only lays out the contents; it
 * neither sizes nor shows the dialog.
 */
package com.renretec.linkserver.gui;

import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.Lsres;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Shows the server's activation key, read-only, and tells that activation is not available in this
 * server: no key is asked for or accepted here.
 */
public class ActivationKeyDialog extends JDialog {

	public ActivationKeyDialog(String key) {
		super((Frame) null, Lsres.get().getString("trayViewActivationKey"), true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// A null or empty key shows the akdNoKey text instead, and 30 is the field's column width.
		JTextField keyField = new JTextField(key != null && key.length() > 0 ? key : Lsres.get().getString("akdNoKey"), 30);
		keyField.setEditable(false);

		JPanel keyPanel = new JPanel(new BorderLayout(5, 5));
		keyPanel.add(new JLabel(Lsres.get().getString("akdActivationKey")), BorderLayout.WEST);
		keyPanel.add(keyField, BorderLayout.CENTER);
		keyPanel.add(new JLabel(Lsres.get().getString("akdActivationNotAvailable")), BorderLayout.SOUTH);
		keyPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));

		JButton ok = new JButton(Cres.get().getString("ok"));
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// As the default button, OK also fires on Enter. Closing the window disposes the dialog
		// just as OK does.
		getRootPane().setDefaultButton(ok);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(keyPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}
}
