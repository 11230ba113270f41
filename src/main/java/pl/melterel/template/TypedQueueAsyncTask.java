/*
 * An AsyncTask base for queued work: on finishing, it asks its queue to start the next task, and
 * cancel marks it and removes it from the queue.
 */
package pl.melterel.template;

import android.os.AsyncTask;

public abstract class TypedQueueAsyncTask<Result> extends AsyncTask<Void, Integer, Result> {
	protected AsyncTaskQueue queue;
	protected boolean canceled;
	
	/**
	 * Must be called before the task finishes or is canceled, since both use queue.
	 */
	public void setQueue(AsyncTaskQueue queue) {
		this.queue = queue;
	}
	
	@Override
	protected void onPostExecute(Result result) {
		queue.startNextTask(this);
	}

	protected void cancel() {
		canceled = true;
		queue.removeTask(this);
	}
}
