/*
 * Checked exception for billing errors, with or without a message.
 */
package im.zpn.network;

public final class BillingException extends Exception
{
    public BillingException()
    {
        super();
    }

    public BillingException(String message)
    {
        super(message);
    }
}
