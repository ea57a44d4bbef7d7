/*
 * Callback contract whose handle method takes a BatchResult and returns a PendingTask;
 * ApiClientFactory returns instances of it.
 */
package app.api;

public interface RequestHandler {

    app.tasks.PendingTask handle(BatchResult request);

}
