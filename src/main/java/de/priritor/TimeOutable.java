/*
 * Callback that TimeOuter.run calls when a timeout fires, passing that TimeOuter.
 */
package de.priritor;

public interface TimeOutable
{
	abstract public void timeout(TimeOuter timeouter);
}
