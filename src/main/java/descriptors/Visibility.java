/*
 * Four access levels, declared in order PUBLIC to PRIVATE, so their ordinals run 0 through 3.
 */
package descriptors;

public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}
