package com.drabeto.weather.controller;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.drabeto.weather.model.Place;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns its own pool, so tasks sent through different instances do not share a queue.
 */
public final class TaskExecutor {
	/**
	 * With a core size of 0 and an unbounded queue, extra threads start only when the queue
	 * refuses a task, which never happens. The pool therefore runs one worker and queued tasks
	 * execute one at a time. A keep-alive of 0 ends that worker as soon as the queue is empty.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 20, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

	/*
	 * Pick the optimal way of executing the Task
	 */
	@SuppressLint("NewApi")
	public final void executeTask(AsyncTask<Place, ?, ?> task, Place... params) {
		// Up to API 12, execute() is used; later releases send the task to this instance's pool.
		// The overloads below dispatch the same way.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			task.execute(params);
		} else {
			task.executeOnExecutor(executor, params);
		}
	}

	/*
	 * Pick the optimal way of executing the Task
	 */
	@SuppressLint("NewApi")
	public final void executeTask(AsyncTask<Boolean, ?, ?> task, Boolean... params) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			task.execute(params);
		} else {
			task.executeOnExecutor(executor, params);
		}
	}

	/*
	 * Pick the optimal way of executing the Task
	 */
	@SuppressLint("NewApi")
	public final void executeTask(AsyncTask<Integer, ?, ?> task, Integer... params) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			task.execute(params);
		} else {
			task.executeOnExecutor(executor, params);
		}
	}

	/*
	 * Pick the optimal way of executing the Task
	 */
	@SuppressLint("NewApi")
	public final void executeTask(AsyncTask<Object, ?, ?> task, Object... params) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			task.execute(params);
		} else {
			task.executeOnExecutor(executor, params);
		}
	}

	/*
	 * Pick the optimal way of executing the Task
	 */
	@SuppressLint("NewApi")
	public final void executeTask(AsyncTask<String, ?, ?> task, String... params) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			task.execute(params);
		} else {
			task.executeOnExecutor(executor, params);
		}
	}

}
