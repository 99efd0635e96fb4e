/*
 * Runs Runnables at absolute System.currentTimeMillis times on one shared daemon thread. schedule
 * and cancel change a list kept sorted by due time, then interrupt the worker so it looks at the
 * head again. The worker waits on the list's monitor until the head is due, runs it and repeats.
 * When the list is empty it clears worker, so the next schedule starts a new thread.
 */
package com.lib.core.util;

import com.lib.core.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedList;

public class TimeoutManager {
	private static final Logger logger=Logger.getLogger(TimeoutManager.class);
	private final static LinkedList tasks=new LinkedList();
	private static Thread worker=null;

	public static final Task schedule(long due, Runnable r) {
		Task t=new Task(due,r);
		synchronized(tasks) {
			tasks.add(t);
			// Collections.sort is stable, so tasks with equal due times run in the order they were
			// scheduled.
			Collections.sort(tasks);
			if(worker!=null) {
				worker.interrupt();
			} else {
				worker=new SchedulerThread();
				worker.setDaemon(true);
				worker.start();
			}
		}

		return t;
	}

	public static final void cancel(Task t) {
		synchronized(tasks) {
			tasks.remove(t);
			if(worker!=null) {
				worker.interrupt();
			}
		}
	}

	public static class Task implements Comparable {
		private long dueTime;
		private Runnable runnable;

		private Task(long due,Runnable r) {
			this.dueTime=due;
			this.runnable=r;
		}


		public int compareTo(Object other) {
			Task o=(Task)other;

			return dueTime>o.dueTime?1:dueTime==o.dueTime?0:-1;
		}
	}

	private static class SchedulerThread extends Thread {
		public void run() {
			synchronized(tasks) {
				while(tasks.size()!=0) {
					long now=System.currentTimeMillis();
					Task task=(Task)tasks.getFirst();

					if(task.dueTime> now) {
						try {
							tasks.wait(task.dueTime-now);
						} catch(InterruptedException e) {
						}
						continue;
					}

					// The runnable runs while this thread holds the tasks monitor, so schedule and
					// cancel from other threads block until it returns.
					tasks.removeFirst();

					try {
						task.runnable.run();
					} catch(Exception e) {
						StringWriter sw=new StringWriter();
						PrintWriter ps=new PrintWriter(sw);
						e.printStackTrace(ps);

						logger.log(20,"Exeception in Timeout handler:"+e.getMessage()+"("+sw.toString()+")");
					}
				}

				/* Exiting the thread */
				worker=null;
			}
        }
    }

}
