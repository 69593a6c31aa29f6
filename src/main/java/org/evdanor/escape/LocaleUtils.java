/*
 * Turns locale text into Locale objects, builds fallback lists of locales and filters the
 * available locales by language or country, caching each filtered list per argument. Nearly every
 * string, builder and locale operation here goes through a private helper that links a call site
 * on first use. The helper runs this class's bootstrap method through LinkageCell, stores the
 * outcome in its own slot of a shared 78-slot array and then calls the site's target with
 * invokeExact. bootstrap rebuilds a class name, member name and descriptor from its encoded
 * argument, using a key taken from the first eight chars of the call-site name, and binds a static
 * or virtual method handle. Linking is lazy and per slot, so the first caller of each helper pays
 * for resolution, and a failed link is cached and rethrown on every later call.
 */
package org.evdanor.escape;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

 /**
  * Holds only static members, so the two caches and the cell array are shared by every caller in
  * the class loader.
  */
 public class LocaleUtils {

	/**
	 * Maps a language argument to the list localesForLanguage built for it. Entries are never
	 * removed, so each distinct non-null argument ever passed stays cached for the life of the
	 * class. Keys are the raw argument strings compared with equals, so two spellings that differ
	 * only in case get separate entries.
	 */
	static private final ConcurrentMap<String, List<Locale>> languageCache = new ConcurrentHashMap<>();
	/**
	 * Same scheme for localesForCountry: one list per distinct non-null country argument, built
	 * once and then read without locking through ConcurrentHashMap.
	 */
	static private final ConcurrentMap<String, List<Locale>> countryCache = new ConcurrentHashMap<>();

     /**
      * Checks the text and builds a Locale in one of two shapes: a leading '_' means there is no
      * language part; otherwise the text is split into one to three pieces. Null input returns
      * null rather than throwing. Every rejected shape throws IllegalArgumentException whose
      * message is a fixed prefix with the whole input appended after it.
      */
     public static Locale parseLocale(String str) {
        if (str == null) {
            return null;
        }
        // When isEmptyText reports true, the result is a Locale with empty language and country.
        // This check runs before any length test, so those tests never see such input.
        if (isEmptyText(str)) {
            return new Locale("", "");
        }
        // Input for which containsText holds with the second string is refused before the length
        // and shape rules run. Each throw site builds its message with its own inner append helper
        // for the prefix, its own outer append helper for the input and its own toText helper, so
        // each site owns three cell slots.
        if (((containsText(str, StringDecryptor.decryptString(""))))) {
            throw new IllegalArgumentException(toText(appendText(appendText2(new StringBuilder(),StringDecryptor.decryptString("")),str)));
        }
        // len is read once and reused by every later bound check in both branches, so those checks
        // all agree on one length.
        int len = lengthOf(str);
        // Two is the lowest length any accepted shape has. For example, a one-char input such as
        // "x" is rejected here before any char is read.
        if (((len < 2))) {
            throw new IllegalArgumentException(toText2(appendText3(appendText4(new StringBuilder(),StringDecryptor.decryptString("")),str)));
        }
        char ch0 = charAt(str, 0);
        // A leading '_' starts the branch that builds a Locale with an empty language; the country
        // comes from the two chars after the '_', taken with bounds 1 and 3.
        if (((ch0 == '_'))) {
            // With len below 3, at most one char follows the '_', as in "_X" with len 2. The input
            // is refused here before indexes 1 and 2 are read.
            if (((len < 3))) {
                throw new IllegalArgumentException(toText3(appendText5(appendText6(new StringBuilder(),StringDecryptor.decryptString("")),str)));
            }
            char ch1 = charAt2(str, 1);
            char ch2 = charAt3(str, 2);
            // Any char failing its check rejects the whole input, and no partial Locale is built.
            if (((!(isAsciiLetter(ch1)) || !(isAsciiDigit(ch2))))) {
                throw new IllegalArgumentException(toText6(appendText11(appendText12(new StringBuilder(),StringDecryptor.decryptString("")),str)));
            }
            // Exactly three chars: the country is taken with bounds 1 and 3, and the variant stays
            // empty because no char is left for a separator or a variant.
            if (((len == 3))) {
                return new Locale("",substring(str,1,3));
            }
            // Length 4 is refused because a separator at index 3 and at least one variant char at
            // index 4 are needed, so the shortest accepted longer form has len 5.
            if (((len < 5))) {
                throw new IllegalArgumentException(toText4(appendText7(appendText8(new StringBuilder(),StringDecryptor.decryptString("")),str)));
            }
            // Index 3 must hold '_' between country and variant. For len 5, such as "_XY_Z", the
            // variant is then read from index 4 to the end.
            if (((charAt4(str,3) != '_'))) {
                throw new IllegalArgumentException(toText5(appendText9(appendText10(new StringBuilder(),StringDecryptor.decryptString("")),str)));
            }
            // Only the chars up to index 3 are checked, so whatever starts at index 4 becomes the
            // variant unchecked, including any further '_' chars.
            return new Locale("",substring2(str,1,3),substringFrom(str,4));
        }
        // Without a leading '_', split cuts the text with the second string and a limit of -1.
        // count is one less than the number of pieces, so values 0, 1 and 2 select the one-, two-
        // and three-part forms.
        String[] segments = split(str,StringDecryptor.decryptString(""),-1);
        int count = ((segments.length) - 1);
        switch (count) {
            // One piece: the whole input becomes the language when isLetters accepts it and len is
            // 2 or 3. A len of 4 fails even if isLetters accepts it.
            case (0): {
                if (((!(isLetters(str)) || (((len != 2)) && ((len != 3)))))) {
                    throw new IllegalArgumentException(toText7(appendText13(appendText14(new StringBuilder(),StringDecryptor.decryptString("")),str)));
                }
                // The one-argument Locale constructor leaves country and variant empty.
                return new Locale(str);
            }
            // Two pieces: the first must pass isLetters2 with length 2 or 3, and the second must
            // have length exactly 2 and pass isDigits. A failure throws here and does not fall
            // through to the next case.
            case (1): {
                if (((!(isLetters2(segments[0])) || (((((lengthOf2(segments[0]) != 2)) && ((lengthOf3(segments[0]) != 3)))) || ((lengthOf4(segments[1]) != 2)))) || !(isDigits(segments[1])))) {
                    throw new IllegalArgumentException(toText8(appendText15(appendText16(new StringBuilder(),StringDecryptor.decryptString("")),str)));
                }
                return new Locale(segments[0],segments[1]);
            }
            case (2): {
                // Three pieces: the first follows the same language rule as case 1. The middle
                // piece may have length 0, or else must have length 2 and pass isDigits2, and the
                // last piece needs a positive length. A failed check breaks out to the shared
                // throw below instead of throwing here.
                if (((!(isLetters3(segments[0])) || (((lengthOf5(segments[0]) != 2)) && ((lengthOf6(segments[0]) != 3)))) || (((((lengthOf7(segments[1]) != 0)) && !(((lengthOf8(segments[1]) == 2)) && isDigits2(segments[1]))))) || ((lengthOf9(segments[2]) <= 0)))) {
                    break;
                }
                return new Locale(segments[0],segments[1],segments[2]);
            }
            // Four or more pieces land here and reach the same throw as a rejected three-piece
            // input.
            default: 

        }
        // Reached only from default or from a failed three-piece check, since every accepted shape
        // has already returned and cases 0 and 1 throw on their own.
        throw new IllegalArgumentException(toText9(appendText17(appendText18(new StringBuilder(),StringDecryptor.decryptString("")),str)));
    }

     /**
      * Passes locale as its own default. buildCandidateList adds locale first, so its contains
      * check always finds it and nothing more is appended. The list therefore holds at most three
      * entries, and none for null.
      */
     public static List<Locale> candidateList(Locale locale) {
        return buildCandidateList(locale, locale);
    }

    /**
     * Builds a fallback order from most to least specific. It starts with locale itself, then adds
     * a language-plus-country form when lengthOf10 gives a positive length for the variant part,
     * then a language-only form when lengthOf11 gives a positive length for the country part, then
     * defaultLocale unless an equal entry is already present. With a null locale nothing is added,
     * not even defaultLocale.
     */
    public static List<Locale> buildCandidateList(Locale locale, Locale defaultLocale) {
        // Capacity 4 matches the most entries the method can add: locale, two shortened forms and
        // defaultLocale.
        List<Locale> list = new ArrayList<>(4);
        if (((locale != null))) {
            list.add(locale);
            if (((lengthOf10(variantOf(locale)) > 0))) {
                // Drops only the variant, keeping the language and country read from the same
                // locale.
                list.add(new Locale(languageOf(locale),countryOf(locale)));
            }
            // This runs whether or not the variant step ran, so a locale with both a variant and a
            // country yields both shortened forms.
            if (((lengthOf11(countryOf2(locale)) > 0))) {
                list.add(new Locale(languageOf2(locale),""));
            }
            // contains compares with Locale.equals, so a defaultLocale equal to an entry already
            // added is skipped. For example, a locale with country and variant plus a default
            // equal to its language-only form gives three entries, not four. A null defaultLocale
            // matches no entry and is appended as null.
            if (!(list.contains(defaultLocale))) {
                list.add(defaultLocale);
            }
        }
        // The list is passed through unmodifiableList and built afresh on each call; no candidate
        // list is cached.
        return unmodifiableList(list);
    }

     /**
      * Returns what availableLocalesView's target yields, with no copy or cache here. isAvailable,
      * localesForLanguage and localesForCountry all read through this method.
      */
     public static List<Locale> availableLocaleList() {
        return availableLocalesView();
    }

     /**
      * Set form of availableLocaleList, read through its own helper and slot 63.
      */
     public static Set<Locale> availableLocaleSet() {
        return availableLocaleSetView();
    }

     /**
      * Membership is tested with the list's contains on each call, with no cache in front of it,
      * unlike the per-language and per-country lookups.
      */
     public static boolean isAvailable(Locale locale) {
        return availableLocaleList().contains(locale);
    }

     /**
      * Returns the available locales that match a language, computed once per distinct argument
      * and then served from languageCache. A null language returns emptyLocaleList's result and is
      * never cached, because ConcurrentHashMap throws on a null key.
      */
     public static List<Locale> localesForLanguage(String language) {
        if (((language == null))) {
            return emptyLocaleList();
        }
        List<Locale> list = languageCache.get(language);
        // On a miss the list is built from scratch. Two threads that miss at the same time each
        // build one, and putIfAbsent below keeps only the first.
        if (((list == null))) {
            list = new ArrayList<>();
            List<Locale> available = availableLocaleList();
            int i = 0;
            // Index loop over the available list, keeping locales for which equalsText matches
            // language against languageOf3 and isEmptyText2 accepts the countryOf3 value.
            while ((i < available.size())) {
                Locale locale = available.get(i);
                if (((equalsText(language,languageOf3(locale)) && isEmptyText2(countryOf3(locale))))) {
                    list.add(locale);
                }
            i++;}
            List<Locale> copy = unmodifiableList2(list);
            // putIfAbsent leaves an existing entry in place. Reading back with get makes every
            // caller return the one stored instance, including a caller that lost the race, rather
            // than its own copy.
            languageCache.putIfAbsent(language,copy);
            list = languageCache.get(language);
        }
        return list;
    }

     /**
      * Same cache-on-miss scheme as localesForLanguage, backed by countryCache. A locale is kept
      * when equalsText2 matches, lengthOf12 of its countryOf4 value is nonzero and isEmptyText3
      * accepts its variantOf2 value.
      */
     public static List<Locale> localesForCountry(String country) {
        if (((country == null))) {
            // Null short-circuits before the map, because ConcurrentHashMap.get throws on a null
            // key.
            return emptyLocaleList2();
        }
        List<Locale> list = countryCache.get(country);
        if (((list == null))) {
            list = new ArrayList<>();
            List<Locale> available = availableLocaleList();
            int i = 0;
            while ((i < available.size())) {
                Locale locale = available.get(i);
                if (((equalsText2(country,languageOf4(locale)) && (((lengthOf12(countryOf4(locale)) != 0)) && isEmptyText3(variantOf2(locale)))))) {
                    list.add(locale);
                }
            i++;}
            List<Locale> copy = unmodifiableList3(list);
            // As with languageCache, the value read back after putIfAbsent is the one all
            // concurrent callers return.
            countryCache.putIfAbsent(country,copy);
            list = countryCache.get(country);
        }
        return list;
    }

 /**
  * Resolves a call site from its encoded argument. It derives a key from the name, XORs the
  * encoded chars in place, reads a class name, member name and descriptor from fixed offsets,
  * looks the member up through lookup and adapts it to type. The ConstantCallSite returned never
  * changes its target, so a slot is bound for good after its first link.
  */
 private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String encoded) {
	     Exception failure = null;
	     int state = 0;
	     // runs once; a failed resolution ends in BootstrapMethodError
	     while (state == 0) {
	         MethodHandle target;
	         try {
	             // state is set before anything can throw, which is what stops a retry: after a
	             // caught exception, continue rechecks the loop condition, finds 2 and falls out
	             // to the throw.
	             state = 2;
	             // The four accumulators form two pairs, hash with hashMix and seed with seedMix.
	             // They are never reset between blocks, so each block's values depend on every
	             // earlier block.
	             int hash = 0, hashMix = 0, seed = 0, seedMix = 0;
	             int[] keys = new int[4];
	             char[] source = name.toCharArray();
	             // The first eight chars of name become four 32-bit keys, each holding the
	             // higher-indexed char of a pair in the top 16 bits and the lower-indexed one in
	             // the bottom 16. For chars 0x0041 at index 0 and 0x0042 at index 1, keys[0] is
	             // 0x00420041.
	             keys[0] = ((int) source[1]) << 16 | ((int) source[0]);
	             keys[1] = ((int) source[3]) << 16 | ((int) source[2]);
	             keys[2] = ((int) source[5]) << 16 | ((int) source[4]);
	             keys[3] = ((int) source[7]) << 16 | ((int) source[6]);
	             
	             // toCharArray returns a fresh array, so the in-place XOR leaves encoded itself
	             // unchanged.
	             char[] array = encoded.toCharArray();
	             int size = array.length;
	             for (int i = 0; i < size; i++) {
	                 // A new batch of 48 mixing rounds runs at each index divisible by 8. An
	                 // encoded string of 20 chars triggers batches at indexes 0, 8 and 16, three
	                 // in all.
	                 if ((i % 8) == 0) {
	                     for (int round = 0; round <= 47; round++) {
	                         // Each round adds keys[round % 4] plus the round number, so the four
	                         // keys cycle twelve times across rounds 0 to 47. int arithmetic wraps
	                         // silently, so the result is well defined for any key.
	                         hashMix += hash + ((hash << 6) ^ (hash >> 8)) + (keys[round % 4] + round);
	                         hash += hashMix + ((hashMix << 6) ^ (hashMix >> 8)) + (keys[round % 4] + round);
	                         seedMix += seed + ((seed << 6) ^ (seed >> 8)) + (keys[round % 4] + round);
	                         seed += seedMix + ((seedMix << 6) ^ (seedMix >> 8)) + (keys[round % 4] + round);
	                     }
	                 }
	                 // Each char is XORed with the low 16 bits of a value picked by its position
	                 // within the block. Positions 0 and 4 take hash's top half, 1 and 5 take
	                 // hashMix, 2 and 6 take seed's top half, and 3 and 7 take seedMix.
	                 switch (i & 7) {
	                     case 0:
	                         array[i] = (char) ((int) array[i] ^ (int) (hash >>> 16));
	                         break;
	                     case 1:
	                         array[i] = (char) ((int) array[i] ^ (int) (hashMix));
	                         break;
	                     case 2:
	                         array[i] = (char) ((int) array[i] ^ (int) (seed >>> 16));
	                         break;
	                     case 3:
	                         array[i] = (char) ((int) array[i] ^ (int) (seedMix));
	                         break;
	                     case 4:
	                         array[i] = (char) ((int) array[i] ^ (int) (hash >>> 16));
	                         break;
	                     case 5:
	                         array[i] = (char) ((int) array[i] ^ (int) (hashMix));
	                         break;
	                     case 6:
	                         array[i] = (char) ((int) array[i] ^ (int) (seed >>> 16));
	                         break;
	                     case 7:
	                         array[i] = (char) ((int) array[i] ^ (int) (seedMix));
	                         break;
	                 }
	             }
	             
	             // The resulting chars follow a fixed layout. Index 0 picks the lookup kind and
	             // index 1 holds the class-name length L. The class name fills indexes 2 to L+1,
	             // index L+2 holds the member-name length M, the member name fills L+3 to L+M+2,
	             // and the descriptor runs from L+M+3 to the end.
	             Class<?> callerClass = LocaleUtils.class;
	             // Class.forName with one argument loads and initializes the class through
	             // LocaleUtils's own class loader.
	             Class<?> klass = Class.forName(new String(array, 2, array[1]));
	             // Worked example: with L = 16 and M = 5, the class name is chars 2 to 17 and
	             // index 18 holds 5. The member name is chars 19 to 23, and the descriptor starts
	             // at 16 + 5 + 3 = 24 and takes the array length minus 24 chars.
	             MethodType methodType = MethodType.fromMethodDescriptorString(new String(array, array[1] + (array[(array[1] + 2)] + 3), array.length - (array[1] + array[(array[1] + 2)] + 3)), callerClass.getClassLoader());
	             // A kind value of 184 resolves a static method; any other value resolves a
	             // virtual one, whose handle takes the receiver as an extra first parameter.
	             switch (array[0]) {
	                 case 184:
	                     target = lookup.findStatic(klass, new String(array, array[1] + 3, array[array[1] + 2]), methodType);
	                     break;
	                 default:
	                     target = lookup.findVirtual(klass, new String(array, array[1] + 3, array[array[1] + 2]), methodType);
	                     break;
	             }
	             // asType converts the resolved handle to the exact call-site type. A type that
	             // cannot be converted throws WrongMethodTypeException, which the catch below
	             // sends down the failure path.
	             target = target.asType(type);
	         } catch (Exception e) {
	             failure = e;
	             continue;
	         }
	         // Reached only after full resolution. The site's target now has exactly the requested
	         // type, which linkSite checks.
	         return new ConstantCallSite(target);
	     }
	     throw new BootstrapMethodError();
	 }


    /**
     * Each helper from here on follows one pattern. It reads its own slot and, on first use, links
     * through bootstrapHandle and linkSite with this class's lookup, a name, the MethodType
     * matching its Java signature and an encoded argument; then it calls the site's target with
     * invokeExact. Slot 0 belongs to this helper, with the (Object)boolean type.
     */
    private static boolean isEmptyText(Object first) {
        // A null cell means the slot has never been linked. A cell holding an error means linking
        // failed earlier, and get will rethrow that error.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (((cell == null))) {
            try {
                // Two threads can both link here. store keeps the first cell through compareAndSet
                // and returns it to both, so only one call site is ever used per slot.
                cell = LinkageCell.store(0,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                // Storing the error caches the failure, so later calls skip linking and rethrow
                // the same LinkageError from get.
                cell = LinkageCell.store(0,null,error);
            }
        }
        try {
            // invokeExact needs the call's static types to match the site type exactly. The Object
            // parameter and the boolean cast must stay as they are, or the call throws
            // WrongMethodTypeException.
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            // rethrow lets any Throwable from the target, checked or not, escape unchanged instead
            // of being wrapped.
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Resolves this class's bootstrap method once and keeps the handle in slot 1, which every
     * other helper reads before linking its own slot. A lookup failure becomes a cached
     * LinkageError, so every later link attempt fails at once with that same error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(1,MethodHandles.lookup().findStatic(LocaleUtils.class,"",bootstrapType()),null);
            }catch (ReflectiveOperationException exception){
                // failure turns the reflective exception into a LinkageError, so this slot can
                // hold it just as other slots hold errors from linking.
                cell = LinkageCell.store(1,null,LinkageCell.failure(exception));
            }catch (LinkageError error){
                cell = LinkageCell.store(1,null,error);
            }
        }
        // get either returns the handle or throws the cached error. The cast holds because slot 1
        // only ever receives a MethodHandle value or an error.
        return (MethodHandle)(cell.get());
    }

    /**
     * Mirrors bootstrap's parameters (Lookup, String, MethodType, String) and Object result, and
     * must change whenever that signature changes, or findStatic no longer finds it.
     */
    private static MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { MethodHandles.Lookup.class,String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class,parameters);
    }

    /**
     * (Object)boolean, shared by isEmptyText, isLetters, isDigits and the other single-argument
     * predicates.
     */
    private static MethodType objectToBooleanType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class};
        return MethodType.methodType(boolean.class,types);
    }




    /**
     * Slot 2, two Objects to boolean. parseLocale calls it once with the input and a second string
     * to refuse some inputs before any shape check.
     */
    private static boolean containsText(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(2,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(2,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object, Object)boolean, also used by equalsText and equalsText2 in the locale filters.
     */
    private static MethodType objectPairToBooleanType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class,Object.class};
        return MethodType.methodType(boolean.class,types);
    }


    /**
     * Slot 3, the last step of the message for the containsText throw: it turns the builder
     * returned by appendText into the message String.
     */
    private static String toText(Object first) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(3,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(3,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object)String, shared by every toText helper and by the locale part readers such as
     * languageOf and countryOf.
     */
    private static MethodType objectToStringType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class};
        return MethodType.methodType(String.class,types);
    }


    /**
     * Slot 4, the outer append for the containsText message, adding the input to the builder that
     * appendText2 returned.
     */
    private static StringBuilder appendText(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(4,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(4,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object, Object)StringBuilder, used by all eighteen appendText helpers. The builder is
     * passed as the first Object and the text to add as the second.
     */
    private static MethodType objectPairToBuilderType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class,Object.class};
        return MethodType.methodType(StringBuilder.class,types);
    }

    /**
     * Slot 5, the inner append that puts the fixed prefix on a new StringBuilder for the
     * containsText message.
     */
    private static StringBuilder appendText2(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(5,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(5,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 6, which supplies the len that every bound check in parseLocale reads.
     */
    private static int lengthOf(Object first) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(6,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(6,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object)int, the site type of all twelve lengthOf helpers.
     */
    private static MethodType objectToIntType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class};
        return MethodType.methodType(int.class,types);
    }


    /**
     * Slot 7, the message String for the len below 2 throw.
     */
    private static String toText2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(7,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(7,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 8, the outer append of the input for the len below 2 message.
     */
    private static StringBuilder appendText3(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(8,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(8,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 9, the inner append of the prefix for the len below 2 message.
     */
    private static StringBuilder appendText4(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(9,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(9,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 10. It reads index 0, the char that decides between the '_' branch and the split
     * branch.
     */
    private static char charAt(Object first, int second) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(10,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectIntToCharType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(10,null,error);
            }
        }
        try {
            return (char)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object, int)char, shared by the four charAt helpers. The index stays a primitive int to
     * match the exact call.
     */
    private static MethodType objectIntToCharType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class,int.class};
        return MethodType.methodType(char.class,types);
    }


    /**
     * Slot 11, the message String when a leading '_' comes with len below 3.
     */
    private static String toText3(Object first) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(11,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(11,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 12, the outer append of the input for that short '_' message.
     */
    private static StringBuilder appendText5(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(12,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(12,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 13, the inner append of the prefix for the short '_' message.
     */
    private static StringBuilder appendText6(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(13,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(13,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 14, the read of index 1, the first char after the leading '_'.
     */
    private static char charAt2(Object first, int second) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(14,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectIntToCharType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(14,null,error);
            }
        }
        try {
            return (char)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 15, the read of index 2, the second char after the leading '_'.
     */
    private static char charAt3(Object first, int second) {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(15,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectIntToCharType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(15,null,error);
            }
        }
        try {
            return (char)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 16. Its argument is a primitive char, so its site type is (char)boolean rather than the
     * Object form.
     */
    private static boolean isAsciiLetter(char first) {
        LinkageCell cell = LinkageCell.cells.get(16);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(16,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",charToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(16,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (char)boolean, shared by isAsciiLetter and isAsciiDigit.
     */
    private static MethodType charToBooleanType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{char.class};
        return MethodType.methodType(boolean.class,types);
    }

    /**
     * Slot 17, applied to ch2 in the '_' branch.
     */
    private static boolean isAsciiDigit(char first) {
        LinkageCell cell = LinkageCell.cells.get(17);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(17,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",charToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(17,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 18. It receives bounds 1 and 3 for the three-char '_' form.
     */
    private static String substring(Object first, int second, int third) {
        LinkageCell cell = LinkageCell.cells.get(18);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(18,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectIntIntToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(18,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object, int, int)String, shared by substring and substring2.
     */
    private static MethodType objectIntIntToStringType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class,int.class,int.class};
        return MethodType.methodType(String.class,types);
    }


    /**
     * Slot 19, the message String when a '_' input has len 4.
     */
    private static String toText4(Object first) {
        LinkageCell cell = LinkageCell.cells.get(19);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(19,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(19,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 20, the outer append of the input for the len 4 message.
     */
    private static StringBuilder appendText7(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(20);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(20,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(20,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 21, the inner append of the prefix for the len 4 message.
     */
    private static StringBuilder appendText8(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(21);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(21,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(21,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 22. It reads index 3, which must be '_' in the long '_' form.
     */
    private static char charAt4(Object first, int second) {
        LinkageCell cell = LinkageCell.cells.get(22);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(22,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectIntToCharType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(22,null,error);
            }
        }
        try {
            return (char)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 23, the message String when index 3 is not '_'.
     */
    private static String toText5(Object first) {
        LinkageCell cell = LinkageCell.cells.get(23);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(23,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(23,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 24, the outer append of the input for the index 3 message.
     */
    private static StringBuilder appendText9(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(24);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(24,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(24,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 25, the inner append of the prefix for the index 3 message.
     */
    private static StringBuilder appendText10(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(25);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(25,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(25,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 26, the country in the long '_' form. It has its own slot apart from substring even
     * though the site type is the same.
     */
    private static String substring2(Object first, int second, int third) {
        LinkageCell cell = LinkageCell.cells.get(26);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(26,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectIntIntToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(26,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 27. It passes index 4 as the start of the variant in the long '_' form.
     */
    private static String substringFrom(Object first, int second) {
        LinkageCell cell = LinkageCell.cells.get(27);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(27,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectIntToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(27,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object, int)String, used only by substringFrom.
     */
    private static MethodType objectIntToStringType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class,int.class};
        return MethodType.methodType(String.class,types);
    }


    /**
     * Slot 28, the message String when ch1 or ch2 fails its check.
     */
    private static String toText6(Object first) {
        LinkageCell cell = LinkageCell.cells.get(28);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(28,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(28,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 29, the outer append of the input for the ch1/ch2 message.
     */
    private static StringBuilder appendText11(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(29);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(29,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(29,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 30, the inner append of the prefix for the ch1/ch2 message.
     */
    private static StringBuilder appendText12(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(30);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(30,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(30,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 31. Its String[] result drives the switch in parseLocale, and the -1 limit is passed as
     * a primitive int.
     */
    private static String[] split(Object first, Object second, int third) {
        LinkageCell cell = LinkageCell.cells.get(31);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(31,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairIntToStringArrayType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(31,null,error);
            }
        }
        try {
            return (String[])((CallSite)cell.get()).getTarget().invokeExact(first, second, third);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object, Object, int)String[], used only by split.
     */
    private static MethodType objectPairIntToStringArrayType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class,Object.class,int.class};
        return MethodType.methodType(String[].class,types);
    }

    /**
     * Slot 32, applied to the whole input when there is a single piece.
     */
    private static boolean isLetters(Object first) {
        LinkageCell cell = LinkageCell.cells.get(32);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(32,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(32,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 33, the message String for a rejected single piece.
     */
    private static String toText7(Object first) {
        LinkageCell cell = LinkageCell.cells.get(33);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(33,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(33,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 34, the outer append of the input for the single-piece message.
     */
    private static StringBuilder appendText13(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(34);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(34,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(34,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 35, the inner append of the prefix for the single-piece message.
     */
    private static StringBuilder appendText14(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(35);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(35,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(35,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 36, applied to the first of two pieces.
     */
    private static boolean isLetters2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(36);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(36,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(36,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 37. It and lengthOf3 measure the same first piece, once for the test against 2 and once
     * for 3, each in its own slot.
     */
    private static int lengthOf2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(37);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(37,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(37,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 38, the second measure of the first piece in case 1.
     */
    private static int lengthOf3(Object first) {
        LinkageCell cell = LinkageCell.cells.get(38);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(38,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(38,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 39, the length of the second piece, which must be exactly 2.
     */
    private static int lengthOf4(Object first) {
        LinkageCell cell = LinkageCell.cells.get(39);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(39,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(39,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 40, applied to the second of two pieces.
     */
    private static boolean isDigits(Object first) {
        LinkageCell cell = LinkageCell.cells.get(40);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(40,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(40,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 41, the message String for a rejected two-piece input.
     */
    private static String toText8(Object first) {
        LinkageCell cell = LinkageCell.cells.get(41);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(41,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(41,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 42, the outer append of the input for the two-piece message.
     */
    private static StringBuilder appendText15(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(42);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(42,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(42,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 43, the inner append of the prefix for the two-piece message.
     */
    private static StringBuilder appendText16(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(43);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(43,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(43,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 44, applied to the first of three pieces.
     */
    private static boolean isLetters3(Object first) {
        LinkageCell cell = LinkageCell.cells.get(44);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(44,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(44,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 45, the first-piece length tested against 2 in case 2.
     */
    private static int lengthOf5(Object first) {
        LinkageCell cell = LinkageCell.cells.get(45);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(45,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(45,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 46, the same first-piece length tested against 3.
     */
    private static int lengthOf6(Object first) {
        LinkageCell cell = LinkageCell.cells.get(46);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(46,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(46,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 47, the middle-piece length, whose zero value lets an empty middle piece pass.
     */
    private static int lengthOf7(Object first) {
        LinkageCell cell = LinkageCell.cells.get(47);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(47,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(47,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 48, the middle-piece length tested against 2 when it is not zero.
     */
    private static int lengthOf8(Object first) {
        LinkageCell cell = LinkageCell.cells.get(48);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(48,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(48,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 49, applied to a non-empty middle piece of length 2.
     */
    private static boolean isDigits2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(49);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(49,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(49,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 50, the last-piece length, which must be above 0.
     */
    private static int lengthOf9(Object first) {
        LinkageCell cell = LinkageCell.cells.get(50);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(50,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(50,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 51, the message String for the shared final throw.
     */
    private static String toText9(Object first) {
        LinkageCell cell = LinkageCell.cells.get(51);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(51,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(51,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 52, the outer append of the input for the final message.
     */
    private static StringBuilder appendText17(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(52);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(52,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(52,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 53, the inner append of the prefix for the final message.
     */
    private static StringBuilder appendText18(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(53);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(53,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBuilderType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(53,null,error);
            }
        }
        try {
            return (StringBuilder)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 54, the variant length tested in buildCandidateList.
     */
    private static int lengthOf10(Object first) {
        LinkageCell cell = LinkageCell.cells.get(54);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(54,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(54,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 55, the variant part of the locale passed to buildCandidateList.
     */
    private static String variantOf(Object first) {
        LinkageCell cell = LinkageCell.cells.get(55);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(55,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(55,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 56, the language for the language-plus-country entry.
     */
    private static String languageOf(Object first) {
        LinkageCell cell = LinkageCell.cells.get(56);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(56,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(56,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 57, the country for that same entry.
     */
    private static String countryOf(Object first) {
        LinkageCell cell = LinkageCell.cells.get(57);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(57,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(57,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 58, the country length that decides whether a language-only entry is added.
     */
    private static int lengthOf11(Object first) {
        LinkageCell cell = LinkageCell.cells.get(58);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(58,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(58,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 59, the country part measured by lengthOf11.
     */
    private static String countryOf2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(59);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(59,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(59,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 60, the language for the language-only entry.
     */
    private static String languageOf2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(60);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(60,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(60,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 61, which wraps the candidate list. The raw List return type matches objectToListType,
     * as invokeExact needs.
     */
    private static List unmodifiableList(Object first) {
        LinkageCell cell = LinkageCell.cells.get(61);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(61,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToListType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(61,null,error);
            }
        }
        try {
            return (List)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * (Object)List, shared by the three unmodifiableList helpers.
     */
    private static MethodType objectToListType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[]{Object.class};
        return MethodType.methodType(List.class,types);
    }

    /**
     * Slot 62, a no-argument site. invokeExact() with no arguments must match noArgListType.
     */
    private static List availableLocalesView() {
        LinkageCell cell = LinkageCell.cells.get(62);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(62,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",noArgListType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(62,null,error);
            }
        }
        try {
            return (List)((CallSite)cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * ()List, shared by availableLocalesView and both emptyLocaleList helpers.
     */
    private static MethodType noArgListType() {
        java.lang.Class<?>[] noTypes = new java.lang.Class<?>[]{};
        return MethodType.methodType(List.class,noTypes);
    }

    /**
     * Slot 63, a no-argument site typed by noArgSetType.
     */
    private static Set availableLocaleSetView() {
        LinkageCell cell = LinkageCell.cells.get(63);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(63,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",noArgSetType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(63,null,error);
            }
        }
        try {
            return (Set)((CallSite)cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * ()Set, used only by availableLocaleSetView.
     */
    private static MethodType noArgSetType() {
        java.lang.Class<?>[] noTypes = new java.lang.Class<?>[]{};
        return MethodType.methodType(Set.class,noTypes);
    }

    /**
     * Slot 64, the result for a null language. It is fetched anew on each such call and not
     * cached.
     */
    private static List emptyLocaleList() {
        LinkageCell cell = LinkageCell.cells.get(64);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(64,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",noArgListType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(64,null,error);
            }
        }
        try {
            return (List)((CallSite)cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 65, the language match in localesForLanguage's filter.
     */
    private static boolean equalsText(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(65);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(65,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(65,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 66, the language of each available locale in localesForLanguage.
     */
    private static String languageOf3(Object first) {
        LinkageCell cell = LinkageCell.cells.get(66);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(66,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(66,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 67, applied to the country of each candidate in localesForLanguage.
     */
    private static boolean isEmptyText2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(67);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(67,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(67,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 68, the country read for that test.
     */
    private static String countryOf3(Object first) {
        LinkageCell cell = LinkageCell.cells.get(68);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(68,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(68,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 69, which wraps the list before it is offered to languageCache.
     */
    private static List unmodifiableList2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(69);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(69,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToListType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(69,null,error);
            }
        }
        try {
            return (List)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 70, the result for a null country, fetched anew on each such call.
     */
    private static List emptyLocaleList2() {
        LinkageCell cell = LinkageCell.cells.get(70);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(70,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",noArgListType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(70,null,error);
            }
        }
        try {
            return (List)((CallSite)cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 71, the match test in localesForCountry's filter.
     */
    private static boolean equalsText2(Object first, Object second) {
        LinkageCell cell = LinkageCell.cells.get(71);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(71,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectPairToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(71,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 72, the value read from each available locale for that match.
     */
    private static String languageOf4(Object first) {
        LinkageCell cell = LinkageCell.cells.get(72);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(72,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(72,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 73, the country length, which must be nonzero for a locale to be kept.
     */
    private static int lengthOf12(Object first) {
        LinkageCell cell = LinkageCell.cells.get(73);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(73,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToIntType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(73,null,error);
            }
        }
        try {
            return (int)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 74, the country read for that length test.
     */
    private static String countryOf4(Object first) {
        LinkageCell cell = LinkageCell.cells.get(74);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(74,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(74,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 75, applied to the variant of each candidate in localesForCountry.
     */
    private static boolean isEmptyText3(Object first) {
        LinkageCell cell = LinkageCell.cells.get(75);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(75,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToBooleanType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(75,null,error);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 76, the variant read for that test.
     */
    private static String variantOf2(Object first) {
        LinkageCell cell = LinkageCell.cells.get(76);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(76,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToStringType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(76,null,error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    /**
     * Slot 77, the last index of the 78, which wraps the list before it is offered to
     * countryCache.
     */
    private static List unmodifiableList3(Object first) {
        LinkageCell cell = LinkageCell.cells.get(77);
        if (((cell == null))) {
            try {
                cell = LinkageCell.store(77,LinkageCell.linkSite(bootstrapHandle(),MethodHandles.lookup(),"",objectToListType(),""),null);
            }catch (LinkageError error){
                cell = LinkageCell.store(77,null,error);
            }
        }
        try {
            return (List)((CallSite)cell.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown){
            throw LinkageCell.rethrow(thrown);
        }
    }

    
    /**
     * Caches one linking outcome per slot: either the linked object or the LinkageError raised
     * while producing it. A stored cell is never replaced. The static array is shared by all
     * helpers, each owning one index.
     */
    private static final class LinkageCell {
        /**
         * 78 slots, indexes 0 to 77, each owned by one helper, with index 1 holding the bootstrap
         * handle. All start null, meaning not yet linked, and an index of 78 or more would throw
         * at cells.get.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(78);
        /**
         * The callers in this class set just one of these two fields: a linked object with a null
         * error, or a null value with the failure.
         */
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet only fills an empty slot, so a losing thread's cell is dropped and the
         * re-read returns the winner's. The winner's cell may hold an error even when this caller
         * succeeded, or the reverse.
         */
        static LinkageCell store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }
        /**
         * Throws the stored error on every call instead of retrying, so a slot that failed once
         * stays failed for the life of the class.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Runs the bootstrap with lookup, name, type and encoded argument in that order, so
         * arguments[2] must be the MethodType the helper will invoke with.
         */
        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // The target type must equal the requested type exactly because helpers call it
                // with invokeExact. A site of another type is refused here instead of failing
                // later at the call.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Links a constant rather than a call site. It needs a bootstrap with at least two
         * parameters, the first being Lookup, runs it with the given arguments and passes the
         * result through an identity handle on the Class in arguments[2], which converts it to
         * that class.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || 
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a reflective lookup exception to a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception itself,
            // so the reflective detail stays reachable from the error.
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }
        /**
         * The cast to T is erased, so the throw passes any Throwable, checked or not, without
         * wrapping. The RuntimeException return type only lets callers write throw rethrow(...) so
         * the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
