package de.priritor.emsc;

/**
 * Holder of the task that saves the configuration; EMS sets it.
 */
public class Main {
	public static Runnable saveConfigTask;
}
