package gnu.trove.f.a;

/**
 * Entry iterator over a {@link B}.
 * <p/>
 * Modifies the underlying map when {@link #a(float)} is called.
 */
class J<K> extends gnu.trove.d.a.a<K> implements gnu.trove.d.ah<K> {
	
   final B e;
   private final B<K> f;
	
   @SuppressWarnings({"unchecked"})
public J(B map, B table) {
      super(table);
      this.e = map;
      this.f = table;
   }

   @Override
   public void c() {
      super.q_();
   }

   /** {@inheritDoc} */
   @Override
   public K a() {
      return (K) f.d[c];
   }

   /** {@inheritDoc} */
   @Override
   public float C_() {
      return f.s[c];
   }

   /** {@inheritDoc} */
   @Override
   public float a(float val) {
      float old = C_();
      f.s[c] = val;
      return old;
   }

}
