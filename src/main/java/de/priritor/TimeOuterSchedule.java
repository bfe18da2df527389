package de.priritor;

import java.util.List;

/**
 * interface to have two different implementation, one as TreeSet (not so good efficiency on android)
 * and array handling with single concurrent safe Thread
 *
 */
interface TimeOuterSchedule {
	/**
	 * Implementations keep containers ordered by TimeOuterContainer.compareTo and fire each one
	 * from a single timer thread once its when time is reached.
	 */
	public String status();

	public void addToSchedule(TimeOuterContainer toc);

	public void removeFromSchedule(TimeOuterContainer toc);

	public List<TimeOuterContainer> getList();

	public int size();

	public void init();
}
