/*
 * A checked exception with only the implicit no-argument constructor, so it carries no message.
 */
package exchange;

public class FormatException extends Exception {
}
