/*
 * Checked exception that carries only a message.
 */
package app.api;

public class ApiException extends Exception
{
    public ApiException(String message)
    {
        super(message);
    }
}
