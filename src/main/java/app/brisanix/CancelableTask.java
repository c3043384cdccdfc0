/*
 * One-method interface whose signature matches AsyncTask.cancel, so an AsyncTask subclass
 * satisfies it.
 */
package app.brisanix;

/**
 * A background task the activity can cancel; AsyncTask.cancel implements it.
 */
interface CancelableTask {

    boolean cancel(boolean mayInterruptIfRunning);

}
