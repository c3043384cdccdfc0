/*
 * Immutable holder; the runnable is fixed at construction.
 */
package app.brisanix;

/**
 * Holds an activity's blink runnable.
 */
final class CallbackWrapper {
	final Runnable callback;

	CallbackWrapper(Runnable callback) {
		this.callback = callback;
	}
}
