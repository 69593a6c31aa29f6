/*
 * Returns whether the map holds key with an equal value; a null value must also be present via
 * containsKey.
 */
package gnu.trove.f.b;

import java.util.Map;

final class bV<K, V> implements gnu.trove.g.ai<K, V> {
  private final Map<K, V> a;
  bV(Map<K, V> map) { this.a = map; }

  @Override
  public final boolean a(K key, V value) {
    if (value != null || a.containsKey(key)) {
      Object found = a.get(key);
      return found == value || found != null && found.equals(value);
    }
    return false;
  }
}
