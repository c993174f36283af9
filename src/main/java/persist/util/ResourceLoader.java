/*
 * Declares an empty public class with no fields or methods.
 */
package persist.util;

public class ResourceLoader {

}
