/*
 * Stand-in for the OSBP dialog action ids (the host is served by no registry).
 */
package org.eclipse.osbp.xtext.action;

public enum DialogActionEnum {
	DIALOG_ACTION_NEW, DIALOG_ACTION_SAVE, DIALOG_ACTION_DELETE, DIALOG_ACTION_CANCEL
}
