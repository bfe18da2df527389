package de.priritor.ems;

/**
 * Callback run after a ConnectionStatistics object recomputes its rates.
 */
public interface ConnectionStatisticsListener {
	public void connectionStatisticsUpdated();
}
