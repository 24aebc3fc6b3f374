/*
 * Callback contract through which tasks signal start, then deliver a result with any exception.
 */
package com.zaldatia.task;

public interface ITaskListener<T> {
	void onTaskResult(T result, Exception e);
	void onPreExecute();
}
