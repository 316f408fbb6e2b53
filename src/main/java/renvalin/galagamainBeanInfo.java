/*
 * Declares an empty public class with no fields or methods.
 */
package renvalin;

public class galagamainBeanInfo {}
