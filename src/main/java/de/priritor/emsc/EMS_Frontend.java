package de.priritor.emsc;

import de.priritor.ems.Profile;

/**
 * This class is the interface by which EMS tells the frontend that
 * something has changed, server status, connection status etc. etc.
 * 
 */
public interface EMS_Frontend {
	
	/**
	 * Callbacks from EMS to the user interface. Implementations receive plain text and
	 * state-change notices, and the interface expects nothing back from any of them.
	 */
	public void userMessage(String txt);

	public void exit();
	
	public void receivedUserMessage(String txt);

	public void receivedStop(String txt);
	
	public void connectionStateChanged();
	
	public void connectionFailed();

	public void latestClientVersion(String version);
	
	public void receivedErrorMessage(String msg);
	
	public void receivedProfile(Profile newprofile);
	
	public void reduceUplinkBandwidth(int bandwidth);
	
	public void serverInfoMayHaveChanged();
	
}
