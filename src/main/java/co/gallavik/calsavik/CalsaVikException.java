/*
 * A checked exception that holds only a message, handed to Exception.
 */
package co.gallavik.calsavik;

public class CalsaVikException extends Exception {

    public CalsaVikException(String message) {
        super(message);
    }

}
