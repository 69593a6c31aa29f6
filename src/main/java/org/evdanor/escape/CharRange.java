/*
 * Models an immutable interval of chars, start to end inclusive, that may be negated to mean every
 * char outside that interval. It offers a membership test, a containment test between two ranges,
 * iteration over the chars it holds, and a string form built once and cached. The string form is
 * put together through helper methods that each link a method handle on first use. Each helper
 * keeps the linked call site, or the linking error, in its own slot of a shared atomic array. That
 * call site comes from a bootstrap method, which turns the call name and an encoded argument into
 * an owner class, a method name and a descriptor.
 */
package org.evdanor.escape;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Represents a sequence of characters to check. Is Iterable.
 *
 * <p/>
 * May contain one or more characters, and may be negated.
 */
 final class CharRange implements Serializable, Iterable<Character>
{
   private static final long serialVersionUID = 8270183163158333422L;

   /**
    * Iterator for the char range.
    */
   private static class CharRangeIterator implements Iterator<Character>
   {
      private final CharRange  range;
      /**
       * Held as an int rather than a char so it can step past Character.MAX_VALUE. After 0xFFFF is
       * returned, cur becomes 65536 and hasNext turns false.
       */
      private int              cur;

      /**
       * Constructor.
       *
       * @param range iterator for this range
       */
      public CharRangeIterator(final CharRange range)
      {
         this.range = range;
         // a negated range holds the chars outside start..end: it begins at 0, or after end when start is 0
         this.cur = !range.negated ? range.start : range.start == 0 ? range.end + 1 : 0;
      }

      @Override
      public boolean hasNext()
      {
         // A negated range runs to the top of the char space, because next() skips over the
         // excluded interval itself. With start 0 and end 0xFFFF, cur begins at 65536, so
         // iteration yields nothing.
         return cur <= (range.negated ? Character.MAX_VALUE : range.end);
      }

      @Override
      public Character next()
      {
         if (!hasNext())
         {
            throw new NoSuchElementException();
         }
         final char c = (char) cur++;
         // The skip test runs only after the increment, so it never fires for start 0. That is why
         // the constructor starts past end in that case. Example: negated 'b'..'d' yields 'a',
         // then cur equals 'b' and jumps to 'e'.
         if (range.negated && cur == range.start)
         {
            cur = range.end + 1;
         }
         return c;
      }
   }

   /**
    * Invariant: start <= end, enforced by the constructor swap. Every method below relies on this
    * ordering.
    */
   private final char               start;
   private final char               end;
   private final boolean            negated;
   /**
    * Built lazily by toString(). Because it is transient, it is null again after deserialization
    * and is rebuilt on the next call.
    */
   private transient String         cachedString;

   /**
    * Constructor to represent a range of characters.
    *
    * @param start
    *           start of range
    * @param end
    *           end of range
    * @param negated
    *           whether the range is negated
    */
   private CharRange(final char start, final char end, final boolean negated)
   {
      char start1 = start;
      char end1 = end;
      // Argument order does not matter. ofRange('z', 'a') stores 'a'..'z', and the negated flag is
      // kept as given.
      if (start1 > end1)
      {
         // Swap them around
         final char temp = start1;
         start1 = end1;
         end1 = temp;
      }
      this.start = start1;
      this.end = end1;
      this.negated = negated;
   }

   /**
    * Creates a range holding a single character.
    *
    * @param c
    *           the char to compare
    *
    * @return new CharRange for the char
    */
   public static CharRange of(final char c)
   {
      return new CharRange(c, c, false);
   }

   /**
    * Creates a negated range for a single character.
    *
    * @param c
    *           the char to compare
    *
    * @return new negated CharRange for the char
    */
   public static CharRange ofNegated(final char c)
   {
      return new CharRange(c, c, true);
   }

   /**
    * Creates a range of characters.
    *
    * @param start
    *           start of range
    * @param end
    *           end of range
    *
    * @return new CharRange for the char range
    */
   public static CharRange ofRange(final char start, final char end)
   {
      return new CharRange(start, end, false);
   }

   /**
    * Creates a negated range of characters.
    *
    * @param start
    *           start of range
    * @param end
    *           end of range
    *
    * @return new negated CharRange for the char range
    */
   public static CharRange ofNegatedRange(final char start, final char end)
   {
      return new CharRange(start, end, true);
   }

   /**
    * Gets the first character of the range.
    *
    * @return the start
    */
   public char getStart()
   {
      return start;
   }

   /**
    * Gets the last character of the range.
    *
    * @return the end
    */
   public char getEnd()
   {
      return end;
   }

   /**
    * Is the range is negated.
    *
    * @return true if negated
    */
   public boolean isNegated()
   {
      return negated;
   }

   /**
    * Does the range contain the character.
    *
    * @param comp
    *           the character to compare in the range
    *
    * @return true if character is in this range
    */
   public boolean contains(final char comp)
   {
      // Tests the interval, then flips the answer when negated. For negated 'a'..'c', comp 'b'
      // gives true != true, which is false, while 'x' gives false != true, which is true.
      return ((comp >= start && comp <= end) != negated);
   }

   /**
    * Return whether every character of the supplied range is also in this range.
    *
    * @param range
    *           the range to compare against
    *
    * @return true if this range contains the supplied range
    */
   public boolean isSubsetOf(final CharRange range)
   {
      if (range == null) throw new IllegalArgumentException(StringDecryptor.decryptString(""));

      final boolean result;

      // The result is true when every char of the argument also lies in this range. For example,
      // this 'a'..'z' with argument 'c'..'f' gives true.
      if (this.negated)
      {
         if (range.negated)
         {
            // Both negated: compares the excluded intervals
            result = this.start >= range.start && this.end <= range.end;
         }
         else
         {
            // Non-negated range that lies wholly outside the excluded interval
            result = range.end < this.start || range.start > this.end;
         }
      }
      else
      {
         if (range.negated)
         {
            // Only the full range holds all the negated values
            result = this.start == 0 && this.end == 0xFFFF;
         }
         else
         {
            // Positive range that lies within this one
            result = this.start <= range.start && this.end >= range.end;
         }
      }

      return result;
   }

   @Override
   public boolean equals(final Object obj)
   {
      if (obj == this) return true;
      if (!(obj instanceof CharRange)) return false;
      final CharRange range = (CharRange) obj;
      // All three fields take part, so 'a'..'c' and negated 'a'..'c' are not equal.
      return this.start == range.start && this.end == range.end && this.negated == range.negated;
   }

   @Override
   public int hashCode()
   {
      // Uses the same fields as equals, keeping the two consistent. Example: a plain single-char
      // range 'a' hashes to 83 + 97 + 7*97 + 0 = 859.
      return 83 + this.start + 7 * this.end + (this.negated ? 1 : 0);
   }

   @Override
   public String toString()
   {
      if (cachedString == null)
      {
         // The initial capacity of 4 matches the most chars passed in: an optional '^', start, '-'
         // and end.
         final StringBuilder builder = new StringBuilder(4);
         if (this.isNegated())
         {
            appendNegation(builder, '^');
         }
         appendStart(builder, start);
         // A single-char range skips the dash and end helpers. For 'x', only appendStart and
         // buildString run.
         if (start != end)
         {
            appendDash(builder, '-');
            appendEnd(builder, end);
         }
         this.cachedString = buildString(builder);
      }
      return this.cachedString;
   }

   @Override
   public Iterator<Character> iterator()
   {
      return new CharRangeIterator(this);
   }

   /**
    * Any exception inside the try leaves state at 2, so the loop stops and a BootstrapMethodError
    * is thrown. A success returns a ConstantCallSite whose target never changes.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded)
   {
      int state = 0;
      Exception failure = null;
      while (state == 0)
      {
         MethodHandle handle;
         try
         {
            // a failed attempt leaves the loop
            state = 2;
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int[] key = new int[4];
            char[] nameChars = name.toCharArray();
            // Packs the first eight chars of the call name into four ints, two chars each, with
            // the even-index char in the low half. A name shorter than eight chars throws here and
            // ends linking.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] data = encoded.toCharArray();
            int length = data.length;
            for (int index = 0; index < length; index++)
            {
               if (index % 8 == 0)
               {
                  // Every eight chars, 48 rounds mix the four state words with the key words. The
                  // chars of that block are then XORed with the high 16 bits of s0 or s2, or the
                  // low 16 bits of s1 or s3.
                  for (int round = 0; round <= 47; round++)
                  {
                     s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                     s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                     s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                     s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                  }
               }
               switch (index % 8)
               {
                  case 0:
                     data[index] = (char) (s0 >> 16 ^ data[index]);
                     break;
                  case 1:
                     data[index] = (char) (s1 ^ data[index]);
                     break;
                  case 2:
                     data[index] = (char) (s2 >> 16 ^ data[index]);
                     break;
                  case 3:
                     data[index] = (char) (s3 ^ data[index]);
                     break;
                  case 4:
                     data[index] = (char) (s0 >> 16 ^ data[index]);
                     break;
                  case 5:
                     data[index] = (char) (s1 ^ data[index]);
                     break;
                  case 6:
                     data[index] = (char) (s2 >> 16 ^ data[index]);
                     break;
                  case 7:
                     data[index] = (char) (s3 ^ data[index]);
                     break;
                  default:
                     break;
               }
            }
            // The decoded chars are laid out as: a selector at 0, the owner name length n at 1,
            // and the owner name at 2..n+1. Next comes the method name length m at n+2, the name
            // from n+3, and the descriptor for the rest. With n=5 and m=3, the name sits at 8..10
            // and the descriptor starts at 11.
            Class owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle found;
            switch (data[0])
            {
               case '\u00b8':
                  found = lookup.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                              data.length - (data[1] + data[data[1] + 2] + 3)), CharRange.class.getClassLoader()));
                  break;
               default:
                  found = lookup.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                              data.length - (data[1] + data[data[1] + 2] + 3)), CharRange.class.getClassLoader()));
                  break;
            }
            // Adapts the found handle to the call-site type. If no conversion fits, asType throws
            // and linking fails.
            handle = found.asType(type);
         }
         catch (Exception e)
         {
            failure = e;
            continue;
         }
         return new ConstantCallSite(handle);
      }
      throw new BootstrapMethodError();
   }

   private static StringBuilder appendNegation(Object builder, char value)
   {
      // Slot 0 is read first. Only the first caller, or racing callers, build the call site. Later
      // calls reuse it, or rethrow the stored error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null)
      {
         try
         {
            linked = Linkage.keep(0,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                  null);
         }
         catch (LinkageError error)
         {
            linked = Linkage.keep(0, null, error);
         }
      }
      try
      {
         // invokeExact needs the exact (Object, char)StringBuilder shape. The Object parameter and
         // the StringBuilder cast supply it, and Linkage.site has already checked that the target
         // type matches appendType().
         return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
      }
      catch (Throwable thrown)
      {
         // Rethrows whatever the target threw, including checked exceptions, without wrapping it.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle()
   {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null)
      {
         try
         {
            // Slot 1 holds the handle shared by all five helpers. A reflective lookup failure is
            // turned into a LinkageError so it can be stored and rethrown like the others.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CharRange.class, "", bootstrapType()), null);
         }
         catch (ReflectiveOperationException error)
         {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         }
         catch (LinkageError error)
         {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType()
   {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
      // Must match bootstrap's signature exactly, or findStatic does not find it.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType appendType()
   {
      Class<?>[] parameters = {Object.class, char.class};
      // Shared by the three single-char helpers that follow, and must agree with the shape of
      // their invokeExact calls.
      return MethodType.methodType(StringBuilder.class, parameters);
   }

   private static StringBuilder appendStart(Object builder, char value)
   {
      // Same scheme as appendNegation, but with its own slot 2, so this call site is linked
      // separately.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null)
      {
         try
         {
            linked = Linkage.keep(2,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                  null);
         }
         catch (LinkageError error)
         {
            linked = Linkage.keep(2, null, error);
         }
      }
      try
      {
         return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
      }
      catch (Throwable thrown)
      {
         throw Linkage.pass(thrown);
      }
   }

   private static StringBuilder appendDash(Object builder, char value)
   {
      // Same scheme in slot 3.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null)
      {
         try
         {
            linked = Linkage.keep(3,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                  null);
         }
         catch (LinkageError error)
         {
            linked = Linkage.keep(3, null, error);
         }
      }
      try
      {
         return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
      }
      catch (Throwable thrown)
      {
         throw Linkage.pass(thrown);
      }
   }

   private static StringBuilder appendEnd(Object builder, char value)
   {
      // Same scheme in slot 4.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null)
      {
         try
         {
            linked = Linkage.keep(4,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(),
                        ""),
                  null);
         }
         catch (LinkageError error)
         {
            linked = Linkage.keep(4, null, error);
         }
      }
      try
      {
         return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(builder, value);
      }
      catch (Throwable thrown)
      {
         throw Linkage.pass(thrown);
      }
   }

   private static String buildString(Object builder)
   {
      // Slot 5, linked with toStringType() because this call takes only the builder and returns a
      // String.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null)
      {
         try
         {
            linked = Linkage.keep(5,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", toStringType(),
                        ""),
                  null);
         }
         catch (LinkageError error)
         {
            linked = Linkage.keep(5, null, error);
         }
      }
      try
      {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(builder);
      }
      catch (Throwable thrown)
      {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType toStringType()
   {
      Class<?>[] parameters = {Object.class};
      // Matches the (Object)String shape of the invokeExact call in buildString.
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Caches the linked call sites and handles, or the error raised while linking them.
    */
   private static final class Linkage
   {
      /**
       * The slot numbers are 0 negation, 1 bootstrap handle, 2 start, 3 dash, 4 end and 5
       * buildString. A null slot means it has not been linked yet.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      /**
       * Non-null only when linking failed, and then value is null.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error)
      {
         // compareAndSet installs only into an empty slot, so the first stored result wins.
         // Reading the slot back makes racing threads all use that winner instead of their own
         // result.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get()
      {
         if (error != null)
         {
            // A failed link is not retried. Every later call throws the same stored error.
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments)
      {
         try
         {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite))
            {
               throw new ClassCastException();
            }
            // arguments[2] is the MethodType given to the bootstrap. The target must equal it
            // exactly, because the helpers call it with invokeExact.
            if (!((CallSite) made).getTarget().type().equals(arguments[2]))
            {
               throw new WrongMethodTypeException();
            }
            return made;
         }
         catch (Error error)
         {
            throw error;
         }
         catch (Throwable thrown)
         {
            // Errors pass through unchanged, while other throwables are wrapped so callers see
            // only LinkageErrors.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments)
      {
         try
         {
            // Requires a bootstrap that takes at least two parameters with a Lookup first.
            // Otherwise a BootstrapMethodError is thrown before any call.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            {
               throw new BootstrapMethodError();
            }
            // The identity handle for the class in arguments[2] casts the bootstrap's result to
            // that class.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         }
         catch (Error error)
         {
            throw error;
         }
         catch (Throwable thrown)
         {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown)
      {
         // A cause that is already a LinkageError is returned as is. Otherwise the exception type
         // picks the error, with IncompatibleClassChangeError as the fallback.
         if (thrown.getCause() instanceof LinkageError)
         {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException)
         {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException)
         {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException)
         {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         // The new error keeps the underlying cause when there is one, and otherwise the
         // reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      // rethrows any throwable without wrapping it
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
      {
         // The cast is unchecked and erased, so checked exceptions escape too. The
         // RuntimeException return type lets callers write throw Linkage.pass(...) where a value
         // would otherwise be needed.
         throw (T) thrown;
      }
   }
}
