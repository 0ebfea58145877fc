/*
 * Declares an empty subclass of ServerRequests that adds nothing.
 */
package app.api;

public class DefaultApiTask extends ServerRequests
{
}
