/*
 * Wraps an e through aG and makes equals and hashCode follow the wrapped b, with the wrapper
 * always equal to itself.
 */
package gnu.trove.unmodifiable;

import gnu.trove.i.e;

import java.io.Serializable;

public class aT extends aG implements e, Serializable {
   private static final long c = -9215047833775013803L;

   public aT(e set) {
      super(set);
   }

   public boolean equals(Object other) {
      return other == this || this.b.equals(other);
   }

   public int hashCode() {
      return this.b.hashCode();
   }
}
