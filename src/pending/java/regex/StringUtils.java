/*
 * Abstract, empty subclass that exposes BaseStringUtils' members under the StringUtils name.
 */
package regex;

public abstract class StringUtils extends BaseStringUtils {

}
