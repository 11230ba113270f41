/*
 * Keeps up to six named singleton queues. Each pairs a pending list of TypedQueueAsyncTask with an
 * executor and a cap on how many tasks run at once. addTask and addTasks append work and start one
 * task when a slot is free; startNextTask, called with the task that ended, passes that slot to
 * the next pending task or releases it. destroy cancels the work and reports through
 * OnDestroyListener once the running count reaches zero. destroyAll does this for each queue in
 * index order, then shuts down the executors and drops the instances.
 */
package pl.melterel.template;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskQueue {
	private static final String TAG = "AsyncTaskQueue";
	
	/**
	 * Slot numbers into instances; queueCount is the array size.
	 */
	private static final int pdfRenderQueue = 0;
	private static final int bitmapRenderQueue = 1;
	private static final int loadQueue = 2;
	private static final int previewLoadQueue = 3;
	private static final int foundRenderQueue = 4;
	private static final int connectQueue = 5;
	private static final int queueCount = 6;
	private volatile boolean destroyed;
	private volatile boolean destroying;
	private volatile OnDestroyListener destroyListener;

	private ArrayList<TypedQueueAsyncTask<? extends Object>> tasks = new ArrayList<TypedQueueAsyncTask<? extends Object>>();
	private ArrayList<TypedQueueAsyncTask<? extends Object>> runningTasks = new ArrayList<TypedQueueAsyncTask<? extends Object>>();
	/**
	 * Slots in use, taken when adding to a queue below the cap and released by startNextTask when
	 * nothing is pending.
	 */
	private volatile int runningCount = 0;
	private volatile int parallelCount;
	private String name;
	private Executor executor;
	private static final AsyncTaskQueue[] instances = new AsyncTaskQueue[queueCount];
	
	private static ThreadFactory defaultFactory = new AsyncQueueThreadFactory();
	
	/**
	 * Only foundRenderQueue is created with single false. It gets one slot fewer than the
	 * processor count, but at least one: 4 cores give 3 and 1 core gives 1.
	 */
	private AsyncTaskQueue(String name, Executor executor, boolean single) {
		super();
		this.name = name;
		this.executor = executor;
		if (single)
			parallelCount = 1;
		else
			parallelCount = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);
	}
	
	/**
	 * Ignored while destroying or destroyed. atBegin puts the task first, so it runs next.
	 */
	public void addTask(final TypedQueueAsyncTask<? extends Object> addingTask, boolean atBegin) {
		if (!destroying && !destroyed) {
			addingTask.setQueue(this);
			if (atBegin)
				tasks.add(0, addingTask);
			else
				tasks.add(addingTask);
			if (runningCount < parallelCount) {
				runningCount++;
				startNextTask(null);
			}
		}
	}

	/**
	 * With atBegin the tasks keep their given order at the front, e.g. [a, b] into [x] gives [a,
	 * b, x]. Null entries are skipped. At most one new slot starts per call; further pending tasks
	 * start as running ones end.
	 */
	public void addTasks(final TypedQueueAsyncTask<? extends Object>[] addingTasks, boolean atBegin) {
		if (!destroying && !destroyed) {
			int next = 0;
			for (TypedQueueAsyncTask<? extends Object> addingTask : addingTasks)
				if (addingTask != null) {
					addingTask.setQueue(this);
					if (atBegin) {
						tasks.add(next, addingTask);
						next++;
					} else
						tasks.add(addingTask);
				}
			if (runningCount < parallelCount) {
				runningCount++;
				startNextTask(null);
			}
		}
	}

	/**
	 * Affects pending tasks only; a task already running is not touched.
	 */
	public void removeTask(TypedQueueAsyncTask<? extends Object> task) {
		if (tasks.contains(task))
			tasks.remove(task);
	}
	
	/**
	 * When work is pending, the ending task's slot goes straight to the next task and runningCount
	 * is unchanged. Otherwise the slot is released, and the last release during a destroy reports
	 * completion.
	 */
	public void startNextTask(TypedQueueAsyncTask<? extends Object> endingTask) {
		if (endingTask != null)
			runningTasks.remove(endingTask);
		if (tasks.size() > 0) {
			TypedQueueAsyncTask<? extends Object> task = tasks.remove(0);
			runningTasks.add(task);
			task.executeOnExecutor(executor);
		} else {
			runningCount--;
			if (runningCount == 0 && destroying)
				fireDestroyed();
		}
	}
	
	/**
	 * An idle queue reports at once. Otherwise pending work is dropped, running tasks are
	 * cancelled, and completion waits for startNextTask to release the last slot.
	 */
	public void destroy(OnDestroyListener listener) {
		destroyListener = listener;
		if (runningCount == 0)
			fireDestroyed();
		else {
			destroying = true;
			cancel();
		}
	}

	/**
	 * Cancelled tasks stay in runningTasks until they pass through startNextTask.
	 */
	public void cancel() {
		tasks.clear();
		for (TypedQueueAsyncTask<? extends Object> task : runningTasks)
			task.cancel();
	}
	
	public boolean taskIsRunning(TypedQueueAsyncTask<? extends Object> task) {
		return runningTasks.contains(task);
	}

	private void fireDestroyed() {
		destroyed = true;
		destroying = false;
		if (destroyListener != null)
			destroyListener.destroyed();
	}


	/**
	 * Clears both flags, so the queue accepts tasks again.
	 */
	public void renew() {
		destroying = false;
		destroyed = false;
	}
	
	/**
	 * The executor argument is used only when the instance is first created; later calls keep the
	 * existing executor.
	 */
	private static AsyncTaskQueue getInstance(String name, Executor executor, int queue) {
		if (instances[queue] == null)
			instances[queue] = new AsyncTaskQueue(name, executor, queue != foundRenderQueue);
		return instances[queue];
	}
	
	public static AsyncTaskQueue getPdfRenderInstance() {
		return getInstance("pdfRenderQueue", Executors.newSingleThreadExecutor(defaultFactory), pdfRenderQueue);
	}

	public static AsyncTaskQueue getBitmapRenderInstance() {
		return getInstance("bitmapRenderQueue", Executors.newSingleThreadExecutor(defaultFactory), bitmapRenderQueue);
	}

	public static AsyncTaskQueue getLoadInstance() {
		return getInstance("loadQueue", Executors.newSingleThreadExecutor(defaultFactory), loadQueue);
	}

	public static AsyncTaskQueue getPreviewLoadInstance() {
		return getInstance("previewLoadQueue", Executors.newSingleThreadExecutor(defaultFactory), previewLoadQueue);
	}

	public static AsyncTaskQueue getFoundRenderInstance() {
		return getInstance("foundRenderQueue", Executors.newCachedThreadPool(defaultFactory), foundRenderQueue);
	}

	public static AsyncTaskQueue getConnectInstance() {
		return getInstance("connectQueue", Executors.newCachedThreadPool(defaultFactory), connectQueue);
	}
	
	private static void clear() {
		for (int i = 0; i < queueCount; i++) {
			// Shut down, so its idle thread ends; the next getInstance makes a new executor.
			if (instances[i] != null)
				((ExecutorService) instances[i].executor).shutdown();
			instances[i] = null;
		}
	}
	
	/**
	 * Each queue is destroyed only after the previous one reports, by recursing from its listener.
	 * Missing instances are skipped. After the last slot, clear runs and then the caller's
	 * listener.
	 */
	private static void destroyNextInstance(final int index, final OnDestroyListener listener) {
		if (instances[index] != null) {
			instances[index].destroy(new OnDestroyListener() {
				@Override
				public void destroyed() {
					if (index < queueCount - 1)
						destroyNextInstance(index + 1, listener);
					else {
						clear();
						if (listener != null){
							listener.destroyed();}
					}
				}
			});
		} else if (index < queueCount - 1)
			destroyNextInstance(index + 1, listener);
		else {
			clear();
			if (listener != null)
				listener.destroyed();
		}
	}

	public static void destroyAll(OnDestroyListener listener) {
		destroyNextInstance(0, listener);
	}


    /**
     * Threads are numbered from 1 and run at priority 3, below Thread.NORM_PRIORITY.
     */
    private static class AsyncQueueThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread th = new Thread(r, "QueueAsyncTask #" + mCount.getAndIncrement());
            th.setPriority(3);
            return th;
        }
    }
}
