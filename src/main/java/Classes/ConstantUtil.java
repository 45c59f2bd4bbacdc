/*
 * Declares an empty public class with no fields, methods or constants.
 */
package Classes;

public class ConstantUtil {

}
