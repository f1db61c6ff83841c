package kd.fi.er.business.utils;

/**
 * Invoice helpers.
 */
public class InvoiceUtils {

    /**
     * Length of the text fields of an invoice row.
     */
    private static final int TEXT_LENGTH = 255;

    /**
     * The text cut to the length of an invoice row's text field; null stays null.
     */
    public static String getLimitedValidateMessage(String message) {
        if (message == null || message.length() <= TEXT_LENGTH) {
            return message;
        }
        return message.substring(0, TEXT_LENGTH);
    }
}
