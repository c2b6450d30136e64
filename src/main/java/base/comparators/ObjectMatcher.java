/*
 * Predicate used to decide which objects count as a match.
 */
package base.comparators;

public interface ObjectMatcher {
  public boolean matchObject(final Object object);
}
