/*
 * Callback contract whose handle method takes a ChannelMessage and returns an
 * app.tasks.PendingTask.
 */
package app.api;

public interface ChannelMessageHandler {

    app.tasks.PendingTask handle(ChannelMessage event);

}
