/*
 * Declares accessors for a user's profile, ports, name, credential hashes, expiry and mail limits,
 * with one setter for the profile name.
 */
package de.priritor.ems;

import java.util.List;

public interface UserInterface {
	String getProfileName();

	void setProfileName(String string);

	List<Integer> getPorts();

	String getUserName();

	@Deprecated
	String getPassword();

	int getExpires();

	boolean getExpiryWarning();

	byte[] getMD4Hash();

	byte[] getUPHash();

	List<String> getProfileOverrides();

	boolean getAllowHTTP();

	boolean getBitErrors();

	int getMaxEmailRecipients();

	int getMaxEmailsPerConn();

	int getDenyUntil();
}
