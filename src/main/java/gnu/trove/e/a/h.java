/*
 * Extends g so that c(int) throws IllegalStateException for any capacity beyond the array c
 * instead of growing.
 */
package gnu.trove.e.a;

final class h extends g
{
  h(double[] values, double defaultValue, boolean flag)
  {
    super(values, defaultValue, flag);
  }
  
  @Override
  public void c(int capacity) {
    if (capacity > c.length)
      throw new IllegalStateException(t$e.g(""));
  }
}
