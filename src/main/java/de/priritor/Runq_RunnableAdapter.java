/*
 * Adapts Runnable to Runq_Runnable: runq_run ignores its flags and calls the subclass's run, and
 * the name sits in a plain field.
 */
package de.priritor;

abstract public class Runq_RunnableAdapter implements Runq_Runnable, Runnable
{
	private String name;

	@Override
	public void runq_run(int flags)
	{
		run();
	}

	@Override
	public void runq_setName(String name)
	{
		this.name = name;
	}

	@Override
	public String runq_getName()
	{
		return name;
	}

	@Override
	public abstract void run();
}
