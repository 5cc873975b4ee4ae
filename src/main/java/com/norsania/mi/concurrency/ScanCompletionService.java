package com.norsania.mi.concurrency;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completion service that counts submitted and taken tasks, so callers can tell whether results
 * are still outstanding.
 */
public class ScanCompletionService extends ExecutorCompletionService {
	private static Logger logger = LoggerFactory.getLogger("com.norsania.mi.engine");
	final ExecutorService executor;
	AtomicInteger numOfSubmittedTask = new AtomicInteger(0);
	AtomicInteger numOfCompletedTask = new AtomicInteger(0);

	public ScanCompletionService(ExecutorService executor) {
		super(executor);
		this.executor = executor;
	}

	public ScanCompletionService(ExecutorService executor,
			BlockingQueue completionQueue) {
		super(executor, completionQueue);
		this.executor = executor;
	}
	
	/**
	 * Returns true while fewer futures have been taken or polled than tasks submitted.
	 */
	public boolean isRemainingTask(){
		if (numOfCompletedTask.get() < numOfSubmittedTask.get()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false when no executor is set.
	 */
	public boolean awaitTermination(long timeout, TimeUnit unit)
			throws InterruptedException {

		boolean isTerminated = false;
		if (executor != null) {
			isTerminated = executor.awaitTermination(timeout, unit);
		}

		return isTerminated;
	}
	
	public void shutdownNow(){
		if (executor != null) {
			executor.shutdownNow();
		}
	}
	@Override
	public Future submit(Callable task) {
		
		Future f = super.submit(task);
		// The count rises only after super.submit returns, so a submission that throws is not
		// counted.
		numOfSubmittedTask.incrementAndGet();
		
		return f;
	}

	@Override
	public Future submit(Runnable task, Object result) {
		
		Future f = super.submit(task, result);
		numOfSubmittedTask.incrementAndGet();
		
		return f;
	}

	
	/* 
	 * Retrieves and removes the Future representing the next completed task, waiting if none are yet present.
	 * Returns null if every submitted task has already been taken.
	 *
	 * @see java.util.concurrent.CompletionService#take()
	 */
	
	@Override
	public Future take() throws InterruptedException {
		
		// This guard keeps take() from blocking forever once every submitted task has already been
		// taken.
		if (numOfCompletedTask.get() < numOfSubmittedTask.get()) {
			Future f = super.take();
			numOfCompletedTask.incrementAndGet();
		
			return f;
		} 
		
		return null;
	}

	/* 
	 * Retrieves and removes the Future representing the next completed task, 
	 * or null if none are present.
	 *
	 * @see java.util.concurrent.ExecutorCompletionService#poll()
	 */
	@Override
	public Future poll() {
		
		Future f = super.poll();
		// Only non-null results count as completed, which keeps the counter equal to the number of
		// futures actually handed out.
		if (f != null) {
			numOfCompletedTask.incrementAndGet();
		}
		
		return f;
	}

	/* 
	 * Retrieves and removes the Future representing the next completed task, 
	 * waiting if necessary up to the specified wait time if none are yet present.
	 * @see java.util.concurrent.ExecutorCompletionService#poll(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public Future poll(long timeout, TimeUnit unit) throws InterruptedException {
		
		Future f = super.poll(timeout, unit);
		if (f != null) {
			numOfCompletedTask.incrementAndGet();
		}
		
		return f;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public AtomicInteger getNumOfSubmittedTask() {
		return numOfSubmittedTask;
	}

	public AtomicInteger getNumOfCompletedTask() {
		return numOfCompletedTask;
	}
}
