package net.pelnono.pos.peripherals.api;

/**
 * The buttons on the sign-pad which can be pressed.
 */
public enum SignPadButton {
	/**
	 * User pressed cancel to end the process.
	 */
	buttonCancel("Abbrechen"),

	/**
	 * User pressed CLEAR to start over.
	 */
	buttonClear("Zur\u00fccksetzen"),

	/**
	 * This button represents the OK-button.
	 * 
	 * User pressed OK to end the process.
	 */
	buttonOk("Best\u00e4tigen");

	private final String caption;

	SignPadButton(String caption) {
		this.caption = caption;
	}

	/**
	 * Get the caption for the button.
	 * 
	 * @return caption of button
	 */
	public String getCaption() {
		return caption;
	}

}
