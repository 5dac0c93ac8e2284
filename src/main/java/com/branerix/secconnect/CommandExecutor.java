/*
 * Runs commands off the caller's thread through one shared instance. Commands passed to submit go
 * to a single-thread pool whose queue orders them by priority and then by creation order. When
 * five or more are waiting, a low-priority command is parked and retried after a delay. Connection
 * calls go to a separate five-thread pool, and the caller blocks for the result. init must run
 * before submit, and shutdown stops and drops all pools so that init can build them again.
 */
package com.branerix.secconnect;

import com.branerix.secconnect.net.LsResponse;
import com.branerix.secconnect.net.SessionTimedoutException;
import com.branerix.secconnect.util.LsconnectLog;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandExecutor {

	/**
	 * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
	 * instance.
	 */
	private static volatile CommandExecutor executor = null;
	private static ThreadPoolExecutor executorService = null;
	private static LinkedBlockingQueue<Runnable> connectionQueue = null;
	private static ScheduledExecutorService timer = null;
	/**
	 * Backs commandPool; its size is the backlog that submit checks against MAX_SIZE.
	 */
	private PriorityBlockingQueue<Runnable> commandQueue = null;
	private ThreadPoolExecutor commandPool = null;

	/**
	 * Holds the latest parked low-priority command; each timer task reads it only when the task
	 * fires.
	 */
	protected volatile FIFOItem overwritableItem = null;

	/**
	 * Backlog limit for low-priority commands; TIMER_DELAY is in seconds.
	 */
	private int MAX_SIZE = 5;
	private int TIMER_DELAY = 2;

	public static CommandExecutor getInstance() {

		if (executor != null) {
			return executor;
		}

		synchronized (CommandExecutor.class) {
			if (executor == null) {
				executor = new CommandExecutor();
			}
		}

		return executor;

	}

	private static ThreadPoolExecutor getExecutorService() {
		if (executorService != null)
			return executorService;
		synchronized (CommandExecutor.class) {

			if (executorService == null) {
				connectionQueue = new LinkedBlockingQueue<Runnable>();
				// The queue is unbounded, so the pool never grows past its core size: five threads,
				// which end after five idle seconds.
				executorService = new ThreadPoolExecutor(5, 5, 5l,
						TimeUnit.SECONDS, connectionQueue);
				executorService.allowCoreThreadTimeOut(true);
			}
		}

		return executorService;

	}

	private CommandExecutor() {

	}

	/**
	 * For example, with five items waiting, a HIGH_PRIORITY command is still queued, but a
	 * LOW_PRIORITY_OVERWRITABLE one replaces the parked item.
	 */
	public void submit(final PriorityCommand item) {

		if (item.getPriority() == PriorityCommand.HIGH_PRIORITY
				|| commandQueue.size() < MAX_SIZE) {
			commandPool.execute(new FIFOItem(item));
			return;
		}

		// Queue is full: keep only the latest low-priority command and run it after a delay
		overwritableItem = new FIFOItem(item);
		// If commands A and B are parked within two seconds, both tasks run B and A never runs.
		timer.schedule(new Runnable() {

			@Override
			public void run() {
				commandPool.execute(overwritableItem);

			}

		}, TIMER_DELAY, TimeUnit.SECONDS);
	}

	public LsResponse submitConnection(Callable<LsResponse> callable){
	    Future<LsResponse> f = getExecutorService().submit(callable);
	    LsResponse resp = null;
	    try {
	    	// Waits at most 300 seconds; a timed-out session is passed on to the caller, any other
	    	// timeout, failure or interrupt yields an empty response carrying the exception message.
	    	resp = f.get(300, TimeUnit.SECONDS);
		} catch (Throwable e) {
			// The callable's exception arrives as the cause of the ExecutionException; it is
			// unchecked, since it is thrown here undeclared.
			if (e.getCause() instanceof SessionTimedoutException) {
				throw (SessionTimedoutException) e.getCause();
			}
			LsconnectLog.e("CommandExecutor", e);
			resp = LsResponse.getEmptyResponse();
			resp.setExceptionMessage(e.getMessage());
		}finally{
			// Covers a callable that returns null, so callers get an empty response instead.
			if(null==resp){
				resp = LsResponse.getEmptyResponse();
			}
		}
	    return resp;
	}

	public void init() {
		commandQueue = new PriorityBlockingQueue<Runnable>(5);
		executorService = getExecutorService();
		// One worker thread over an unbounded priority queue runs commands one at a time, highest
		// priority first.
		commandPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MILLISECONDS, commandQueue);
		// Runnables that the pool rejects, such as those submitted after shutdown, are dropped
		// without error.
		commandPool.setRejectedExecutionHandler(new RejectionHandler());
		timer = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Queues are cleared after shutdown, so commands still waiting are dropped.
	 */
	public void shutdown() {
		executorService.shutdown();
		executorService = null;
		connectionQueue.clear();
		connectionQueue = null;
		timer.shutdown();
		timer = null;
		commandPool.shutdown();
		commandPool = null;
		commandQueue.clear();
		commandQueue = null;
	}

	private static class RejectionHandler implements RejectedExecutionHandler {

		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {

		}

	}

	/**
	 * FIFOItem compares these values numerically, so a larger value runs sooner; only
	 * HIGH_PRIORITY skips the backlog check.
	 */
	public static interface PriorityCommand {
		public final int LOW_PRIORITY_OVERWRITABLE = 0;
		public final int HIGH_PRIORITY = 2;

		public int getPriority();

		public void execute();
	}

	/**
	 * Always high priority, so these commands are never parked.
	 */
	public static abstract class UserTriggeredCommand implements
			PriorityCommand {

		@Override
		public int getPriority() {
			return HIGH_PRIORITY;
		}

		@Override
		public abstract void execute();

	}

	public static class FIFOItem implements Runnable, Comparable<FIFOItem> {
		private static final AtomicInteger seq = new AtomicInteger();
		/**
		 * The shared counter gives each wrapper its creation order, which breaks priority ties.
		 */
		private final int seqNum = seq.getAndIncrement();
		private final PriorityCommand item;

		public FIFOItem(PriorityCommand r) {
			this.item = r;

		}

		@Override
		public void run() {
			if (item != null) {
				item.execute();
			}

		}

		/**
		 * A HIGH (2) item sorts before a LOW (0) one; two HIGH items with sequence numbers 3 and 7
		 * run in the order 3, then 7.
		 */
		@Override
		public int compareTo(FIFOItem another) {

			// A higher priority value sorts first and so runs first.
			int res = (item.getPriority() > another.item.getPriority() ? -1
					: (item.getPriority() < another.item.getPriority() ? 1 : 0));
			// The same command wrapped twice compares equal.
			if (res == 0 && another.item != this.item) {
				res = (seqNum < another.seqNum ? -1 : 1);
			}
			return res;
		}
	}
}
