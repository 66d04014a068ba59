/*
 * The buttons sit in a right-aligned panel in the south. OK goes through the overridable okAction,
 * and Cancel goes straight to close(CANCEL). close stores the result and disposes the window, and
 * a modal run() then returns that stored result.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Dialog with an OK button and, if asked, a Cancel button at the bottom of its content pane; the
 * caller puts its own component in the centre. run() shows it and tells how it was closed.
 */
public class OkCancelDialog extends JDialog
{
	/** run() result: closed with OK. */
	public static final int OK = 0;
	
	/** run() result: cancelled or closed by the window's own button. */
	public static final int CANCEL = 1;
	
	/**
	 * Stays CANCEL unless close(OK) runs, so closing by the window button or by Cancel reports
	 * CANCEL.
	 */
	private int result = CANCEL;
	
	private boolean packOnRun = true;
	
	/**
	 * @param owner
	 *          parent window, or null
	 * @param cancelButton
	 *          whether there is a Cancel button besides OK
	 */
	public OkCancelDialog(Window owner, String title, boolean modal, boolean cancelButton)
	{
		// A modal dialog blocks every window of the application while it is open, not just its
		// owner.
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		
		// The window's close button disposes the dialog without going through close, so the result
		// keeps the CANCEL value that run() set.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		JButton ok = new JButton(Cres.get().getString("ok"));
		ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Goes through the overridable okAction rather than close(OK), so a subclass can
				// keep the dialog open when its contents are not accepted.
				okAction();
			}
		});
		buttons.add(ok);
		// Pressing Enter in the dialog triggers OK and therefore okAction.
		getRootPane().setDefaultButton(ok);
		
		if (cancelButton)
		{
			JButton cancel = new JButton(Cres.get().getString("cancel"));
			cancel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Cancel skips okAction, so a subclass's accept step never runs on cancel.
					close(CANCEL);
				}
			});
			buttons.add(cancel);
		}
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}
	
	/**
	 * Runs when OK is pressed: closes the dialog with the OK result. Subclasses that must accept
	 * their contents first do it here.
	 */
	protected void okAction()
	{
		close(OK);
	}
	
	protected void close(int result)
	{
		// Stored before dispose, because disposing is what lets the blocked setVisible call in
		// run() return.
		this.result = result;
		dispose();
	}
	
	/**
	 * Whether run() sizes the dialog to its contents; false keeps a size set before.
	 */
	public void setPackOnRun(boolean packOnRun)
	{
		this.packOnRun = packOnRun;
	}
	
	/**
	 * Shows the dialog centred on the screen. A modal dialog returns when it is closed, with OK or
	 * CANCEL; a modeless one returns at once with CANCEL.
	 */
	public int run()
	{
		// Reset on every run, so a reused dialog does not report OK left over from an earlier run.
		result = CANCEL;
		GuiUtils.center(this, packOnRun);
		setVisible(true);
		return result;
	}
}
