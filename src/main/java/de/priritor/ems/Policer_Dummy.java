package de.priritor.ems;

/**
 * Policer that does nothing at all.
 **/
public class Policer_Dummy extends Policer
{
	/** This is a no-operation function with no functionality. */
	void getReading()
	{
	}

	public String getPolicerType()
	{
		return "Dummy";
	}
}
