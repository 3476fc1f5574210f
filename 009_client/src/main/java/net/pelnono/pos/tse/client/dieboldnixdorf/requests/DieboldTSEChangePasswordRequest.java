/*
 * Request for ChangePassword: the role's ID, the old password and the new password are each stored
 * as string bytes and serialized as UserID, OldPassword and NewPassword.
 */
package net.pelnono.pos.tse.client.dieboldnixdorf.requests;

import com.google.gson.annotations.SerializedName;

import net.pelnono.pos.tse.client.dieboldnixdorf.DieboldTSEConstants;

public class DieboldTSEChangePasswordRequest extends DieboldTSERequest {

	@SerializedName("UserID")
	private byte[] userID;
	
	@SerializedName("OldPassword")
	private byte[] oldPIN;
	
	@SerializedName("NewPassword")
	private byte[] newPIN;

	public DieboldTSEChangePasswordRequest(DieboldTSEConstants.TSEUserRole userRole, String oldPIN, String newPIN) {
		super(DieboldTSEConstants.TSECommand.ChangePassword);
		
		// For TSEUserRole.TimeAdmin this stores the bytes of "02", not the enum name.
		this.userID = userRole.getId().getBytes();
		this.oldPIN = oldPIN.getBytes();
		this.newPIN = newPIN.getBytes();
	}
}
