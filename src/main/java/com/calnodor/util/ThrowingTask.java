package com.calnodor.util;

/**
 * The <b>ThrowingTask</b> interface is for work to be done, which may throw.
 */
public interface ThrowingTask
{
	/**
	 * Any Throwable may escape, including Errors, so callers must catch Throwable rather than
	 * Exception.
	 */
	void execute() throws Throwable;
}
