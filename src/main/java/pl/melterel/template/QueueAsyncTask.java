/*
 * A TypedQueueAsyncTask with no result that keeps its AsyncTaskQueue. When the task finishes it
 * asks the queue to start the next task, and cancelling it removes it from the queue.
 */
package pl.melterel.template;

// ------------------------------------------------------
public abstract class QueueAsyncTask extends TypedQueueAsyncTask<Void> {

	protected
		AsyncTaskQueue queue;
	
	// ------------------------------------------------------

	@Override
	public void setQueue(AsyncTaskQueue queue) {
		this.queue = queue;
	}

	@Override
	protected void onPostExecute(Void unused) {
		queue.startNextTask(this);
	}

	@Override
	protected void cancel() {
		queue.removeTask(this);
	}

	// ------------------------------------------------------
}
