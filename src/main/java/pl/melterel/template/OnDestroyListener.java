/*
 * Callback run when something reports that it has been destroyed.
 */
package pl.melterel.template;

public interface OnDestroyListener {
	void destroyed();
}
