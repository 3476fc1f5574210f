/*
 * UnblockUser request: the user ID, PUK and new password are each converted to the bytes of the
 * given strings.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEUnblockUserRequest extends DieboldTSERequest {

	@SerializedName("UserID")
	protected byte[] userID;
	
	@SerializedName("Puk")
	protected byte[] puk;
	
	@SerializedName("NewPassword")
	protected byte[] newPassword;
	
	public DieboldTSEUnblockUserRequest(String userID, String puk, String newPassword) {
		super(DieboldTSEConstants.TSECommand.UnblockUser);
		
		// userID is a plain string rather than a TSEUserRole, so the caller passes the role ID
		// text itself, such as "01".
		this.userID = userID.getBytes();
		this.puk = puk.getBytes();
		this.newPassword = newPassword.getBytes();
	}
}
