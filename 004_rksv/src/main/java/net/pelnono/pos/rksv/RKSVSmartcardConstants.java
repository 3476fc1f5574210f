package net.pelnono.pos.rksv;

/**
 * Holds the response codes returned by the smart card. <br>
 */
public class RKSVSmartcardConstants {
	/** The response code for a correct execution of a command */
	public static final int RESPONSE_OK = 0x9000;
	
	/** The response code when less bytes than expected were returned because the data to be read is shorter than the data in the Le expected */
	public static final int RESPONSE_LESS_BYTES_THAN_EXPECTED = 0x6282;
	
	/** The first part of the response code for an invalid or incorrect PIN */
	public static final int RESPONSE_WRONG_PIN = 0x63;
}
