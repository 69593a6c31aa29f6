/*
 * Extends FloatArrayList, refusing with IllegalStateException any ensureCapacity request larger
 * than the data array instead of growing it.
 */
package gnu.trove.e.a;

final class k extends FloatArrayList
{
  k(float[] values, float defaultValue, boolean flag)
  {
    super(values, defaultValue, flag);
  }
  
  @Override
  public void ensureCapacity(int capacity) {
    if (capacity > data.length) {
      throw new IllegalStateException(t$e.g(""));
    }
  }
}
