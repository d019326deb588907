package exception;

/**
 * thrown when the customer ID of the iRacing driver logging on is not the one this licence belongs to
 *
 */
public class LicenceForAnotherPersonException extends Exception {

}
