/*
 * Task that Runq dequeues and runs with the caller's flags; each task also carries a settable
 * name.
 */
package de.priritor;

public interface Runq_Runnable
{
	void runq_run(int flags);

	void runq_setName(String name);

	String runq_getName();
}
