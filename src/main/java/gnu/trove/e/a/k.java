package gnu.trove.e.a;

final class k extends j
{
  k(float[] values, float defaultValue, boolean flag)
  {
    super(values, defaultValue, flag);
  }
  
  @Override
  public void c(int capacity) {
    if (capacity > c.length) {
      throw new IllegalStateException(t$g.v(""));
    }
  }
}
