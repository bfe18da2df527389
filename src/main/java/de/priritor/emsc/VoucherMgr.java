/*
 * Declares a callback that is handed a reply string through receive_reply.
 */
package de.priritor.emsc;

public interface VoucherMgr {
	public void receive_reply(String s);
}
