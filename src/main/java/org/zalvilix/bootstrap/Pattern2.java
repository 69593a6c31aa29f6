/*
 * Keeps a registry of Rule objects keyed by name, with a second map from alias to rule, a list
 * recording order, and a map from each rule's key to the RuleSet that registered it. Properties of
 * rules and rule sets are read through private static helpers. Each helper links a method handle
 * on first use, stores it in its own slot of Linkage.cells and invokes it exactly on later calls.
 * Linking goes through bootstrap, which turns an encoded descriptor into an owner class, method
 * name and method type and returns a constant call site. A link failure is stored in the slot and
 * rethrown on every later call to that helper.
 */
package org.zalvilix.bootstrap;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Serializable state is the four collections below; the linked helpers are static and shared by
 * every instance.
 */
public class Pattern2 implements Serializable
{
    private static final long SERIAL_VERSION = 1L;

    /**
     * Primary store from nameOf(rule) to rule; a later put with the same name replaces the earlier
     * rule.
     */
    private Map entries = new HashMap();
    /**
     * Maps aliasOf(rule) to rule, filled only for rules where hasAlias is true; getEntry falls
     * back to it and contains checks it.
     */
    private Map aliases = new HashMap();
    /**
     * Holds RuleSets appended by register and rule names appended by put, so its elements are of
     * mixed types; put keeps each name at most once by removing it before appending.
     */
    private List order = new ArrayList();
    /**
     * Maps keyOf(rule) to the RuleSet that registered it; ownerOf reads it through ownerKey, a
     * separately linked helper.
     */
    private Map owners = new HashMap();

    /**
     * Takes the rule set's rules through keysOf, disables each with setEnabled(rule, false) before
     * storing it through put, and records the rule set as owner under keyOf(rule). The iterator is
     * fetched before shouldOrder runs, and the rule set itself is appended to order ahead of any
     * names put adds. A rule already owned by another set is reassigned to this one. Returns this
     * for chaining.
     */
    public Pattern2 register(RuleSet ruleSet)
    {
        Iterator iterator = keysOf(ruleSet).iterator();
        if (shouldOrder(ruleSet))
            order.add(ruleSet);

        while (iterator.hasNext())
        {
            // Each element must be a Rule; any other element fails here with ClassCastException
            // after earlier rules have already been stored.
            Rule entry = (Rule) iterator.next();
            setEnabled(entry, false);
            put(entry);
            owners.put(keyOf(entry), ruleSet);
        }

        return this;
    }

    /**
     * Copies the owner values into a HashSet, so a rule set owning several rules appears once, and
     * changes to the result don't reach the registry.
     */
    Collection getOwners()
    {
        return new HashSet(owners.values());
    }

    /**
     * The event string becomes the rule's name argument and the event argument is null; the rule
     * is then stored under whatever nameOf derives from it.
     */
    public Pattern2 addEntry(String event, boolean acceptsEntry, String action)
    {
        return addEntryWithName(event, null, acceptsEntry, action);
    }

    /**
     * Builds a Rule from the four arguments and stores it through put, replacing any rule with the
     * same name.
     */
    public Pattern2 addEntryWithName(String nameOfEntry, String event, boolean acceptsEntry, String action)
    {
        Rule entry = new Rule(nameOfEntry, event, acceptsEntry, action);
        return put(entry);
    }

    /**
     * Updates three places in order: the alias map if hasAlias, the order list if isOrdered, then
     * entries. For an ordered rule an existing name is removed and re-appended, so order reflects
     * the latest put; e.g. order [a, b] and a repeated put of a gives [b, a]. A rule that isn't
     * ordered never touches the list, even when it replaces an ordered one.
     */
    public Pattern2 put(Rule entry)
    {
        String key = nameOf(entry);
        if (hasAlias(entry))
            aliases.put(aliasOf(entry), entry);

        if (isOrdered(entry))
        {
            if (order.contains(key))
                order.remove(order.indexOf(key));

            order.add(key);
        }

        entries.put(key, entry);
        return this;
    }

    /**
     * Passes a fresh ArrayList copy of the stored rules to asCollection and returns its result.
     */
    public Collection values()
    {
        return asCollection(listValues());
    }

    List listValues()
    {
        return new ArrayList(entries.values());
    }

    /**
     * Returns the live list, not a copy; changes a caller makes alter the order this registry
     * keeps.
     */
    public List getOrder()
    {
        return order;
    }

    /**
     * Normalizes the event with normalize, then prefers a rule stored under that name; the alias
     * map is read only when no name matches, so a name shadows an equal alias. Returns null when
     * neither map has the key.
     */
    public Rule getEntry(String event)
    {
        String normedEvent = normalize(event);
        return entries.containsKey(normedEvent) ? (Rule) entries.get(normedEvent) : (Rule)aliases.get(normedEvent);
    }

    /**
     * Uses normalizeKey, a different linked helper from the one getEntry uses, and is true if the
     * key is either a name or an alias.
     */
    public boolean contains(String name)
    {
        String key = normalizeKey(name);
        return entries.containsKey(key) || aliases.containsKey(key);
    }

    /**
     * Returns null for rules added only through put or addEntry, since only register fills owners.
     */
    public RuleSet ownerOf(Rule entry)
    {
        return (RuleSet) owners.get(ownerKey(entry));
    }

    @Override
    public String toString()
    {
        // Builds the text in one StringBuffer passed in turn to five append helpers: header, the
        // entries map's own toString, separator, the alias map, footer. Their return values are
        // discarded; render receives the same buffer object.
        StringBuffer buffer = new StringBuffer();
        appendHeader(buffer, Text.resolve(""));
        appendEntries(buffer, entries.toString());
        appendSeparator(buffer, Text.resolve(""));
        appendAliases(buffer, aliases);
        appendFooter(buffer, Text.resolve(""));
        return render(buffer);
    }

    /**
     * Produces a ConstantCallSite: decodes the descriptor with a key taken from the call-site
     * name, reads an owner class, method name and method type from the decoded characters, finds a
     * static or virtual method through the given lookup and adapts it to the requested type. Any
     * exception in these steps, including a name shorter than eight characters, ends in a
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String descriptor)
    {
        // state is set to 2 before any work, so the body runs once: after a caught exception,
        // continue re-tests state == 0, the loop exits, and the BootstrapMethodError below is
        // thrown without a cause.
        int state = 0;
        Exception failure = null;
        while (state == 0)
        {
            MethodHandle handle;
            try
            {
                state = 2;
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                // the key is built from the first eight characters of the call site's name
                int[] key = new int[4];
                char[] nameChars = name.toCharArray();
                // Each key word packs two characters, the odd-index one in the high 16 bits; e.g.
                // characters 0x61 and 0x62 at indexes 0 and 1 give key[0] = 0x00620061.
                key[0] = nameChars[1] << 16 | nameChars[0];
                key[1] = nameChars[3] << 16 | nameChars[2];
                key[2] = nameChars[5] << 16 | nameChars[4];
                key[3] = nameChars[7] << 16 | nameChars[6];
                // toCharArray returns a new array, so decoding in place leaves the descriptor
                // string unchanged.
                char[] chars = descriptor.toCharArray();
                int length = chars.length;
                for (int index = 0; index < length; index++)
                {
                    // The four accumulators are advanced once per block of eight characters, at
                    // indexes 0, 8, 16 and so on, and carry over between blocks instead of
                    // restarting from zero.
                    if (index % 8 == 0)
                    {
                        // Each of the 48 rounds adds to one accumulator a shifted and XORed form
                        // of its partner plus key[round % 4] + round, with int arithmetic wrapping
                        // on overflow; the pairs mixA/mixB and mixC/mixD share only the key.
                        for (int round = 0; round <= 47; round++)
                        {
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Offsets 0, 2, 4 and 6 in a block XOR with bits 16 to 31 of mixA or mixC,
                    // offsets 1, 3, 5 and 7 with the low 16 bits of mixB or mixD, since the char
                    // cast drops the rest. Offsets 0 and 4 use the same value, as do 1 and 5, 2
                    // and 6, 3 and 7; default is unreachable because index % 8 is 0 to 7.
                    switch (index % 8)
                    {
                        case 0:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 1:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 2:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 3:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        case 4:
                            chars[index] = (char) (mixA >> 16 ^ chars[index]);
                            break;
                        case 5:
                            chars[index] = (char) (mixB ^ chars[index]);
                            break;
                        case 6:
                            chars[index] = (char) (mixC >> 16 ^ chars[index]);
                            break;
                        case 7:
                            chars[index] = (char) (mixD ^ chars[index]);
                            break;
                        default:
                            break;
                    }
                }
                // decoded layout: kind, owner length, owner, method name length, method name, method descriptor
                Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                MethodHandle found;
                // With an owner length of 5 the owner spans indexes 2 to 6, the method-name length
                // sits at index 7 and the name starts at 8; with a name length of 3 the method
                // descriptor runs from index 11 to the end.
                switch (chars[0])
                {
                    case '\u00b8': // invokestatic
                        // The classes named in the method descriptor are resolved with Pattern2's
                        // class loader.
                        found = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Pattern2.class.getClassLoader()));
                        break;
                    // Every other kind character is looked up as a virtual method, whose handle
                    // takes the receiver as an extra leading parameter.
                    default:
                        found = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), Pattern2.class.getClassLoader()));
                        break;
                }
                // asType throws WrongMethodTypeException when no conversion exists; on success the
                // handle's type equals the requested type, which Linkage.site checks exactly.
                handle = found.asType(type);
            }
            catch (Exception exception)
            {
                failure = exception;
                continue;
            }
            // A constant site never changes its target, so each helper can keep it once in its
            // Linkage slot.
            return new ConstantCallSite(handle);
        }
        throw new BootstrapMethodError();
    }

    /**
     * Slot 0, type (Object)Collection; register iterates its result as the rule set's rules. When
     * two threads link at once, keep keeps whichever Linkage was stored first and both use it.
     */
    private static Collection keysOf(Object obj)
    {
        // A null slot means not yet linked; a filled slot holds either the call site or the
        // LinkageError from the first attempt, which linked.get() rethrows on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try
        {
            // invokeExact needs the Collection cast and the Object argument to match the site type
            // exactly; Linkage.site checked the target against that type.
            return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            // Any Throwable from the target, checked or not, is rethrown unchanged through pass;
            // the throw keyword only satisfies the compiler, as pass never returns.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches a MethodHandle rather than a call site: a static method of Pattern2 with
     * bootstrap's parameter list, found through this class's own lookup so private members are
     * reachable. Reflective failures become the matching LinkageError through Linkage.failure and
     * are stored, so every helper needing the handle then fails the same way.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Pattern2.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException)
            {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: lookup, name, type and descriptor, returning Object.
     */
    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shared by keysOf and asCollection.
     */
    private static MethodType collectionType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Collection.class, parameters);
    }

    /**
     * Slot 2, type (Object)boolean; register appends the rule set to order when it returns true.
     */
    private static boolean shouldOrder(Object obj)
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Shared by shouldOrder, hasAlias and isOrdered.
     */
    private static MethodType booleanType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Slot 3, type (Object, boolean)void; register calls it with false on each rule before storing
     * it.
     */
    private static void setEnabled(Object obj, boolean flag)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(obj, flag);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Used by setEnabled alone, the only helper with no result.
     */
    private static MethodType voidType()
    {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4; its result is the key under which register records a rule's owner.
     */
    private static String keyOf(Object obj)
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Shared by the helpers whose result is a name, key, normalized string or rendered text.
     */
    private static MethodType stringType()
    {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 5; its result is the key put uses for entries and order.
     */
    private static String nameOf(Object obj)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6; when true, put also files the rule under aliasOf.
     */
    private static boolean hasAlias(Object obj)
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 7; its result is the alias-map key, read only after hasAlias returned true.
     */
    private static String aliasOf(Object obj)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 8; when true, put moves the rule's name to the end of order.
     */
    private static boolean isOrdered(Object obj)
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(8, null, linkageError);
            }
        }
        try
        {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 9; values hands it a copy of the stored rules and returns its result.
     */
    private static Collection asCollection(Object obj)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(9, null, linkageError);
            }
        }
        try
        {
            return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 10; getEntry uses its result as the lookup key in both maps.
     */
    private static String normalize(Object obj)
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(10, null, linkageError);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 11; contains uses its result as the lookup key in both maps.
     */
    private static String normalizeKey(Object obj)
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(11, null, linkageError);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 12; ownerOf uses its result as the owners-map key.
     */
    private static String ownerKey(Object obj)
    {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(12, null, linkageError);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 13, type (Object, Object)StringBuffer; toString calls it first with the buffer and a
     * resolved text.
     */
    private static StringBuffer appendHeader(Object obj, Object obj1)
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(13, null, linkageError);
            }
        }
        try
        {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Shared by the five append helpers.
     */
    private static MethodType appendType()
    {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuffer.class, parameters);
    }

    /**
     * Slot 14; toString passes it the entries map already converted to a string.
     */
    private static StringBuffer appendEntries(Object obj, Object obj1)
    {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(14, null, linkageError);
            }
        }
        try
        {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 15; called between the entries and the aliases.
     */
    private static StringBuffer appendSeparator(Object obj, Object obj1)
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(15, null, linkageError);
            }
        }
        try
        {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 16; receives the alias map itself, not its string form.
     */
    private static StringBuffer appendAliases(Object obj, Object obj1)
    {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(16, null, linkageError);
            }
        }
        try
        {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 17; the last append before render.
     */
    private static StringBuffer appendFooter(Object obj, Object obj1)
    {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", appendType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(17, null, linkageError);
            }
        }
        try
        {
            return (StringBuffer) ((CallSite) linked.get()).getTarget().invokeExact(obj, obj1);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 18; turns the finished buffer into toString's result.
     */
    private static String render(Object obj)
    {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }
            catch (LinkageError linkageError)
            {
                linked = Linkage.keep(18, null, linkageError);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(obj);
        }
        catch (Throwable throwable)
        {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Immutable pair of a linked value and the LinkageError from linking it; get throws the error
     * whenever it is set, so the value then goes unused.
     */
    private static final class Linkage
    {
        final Object value;
        final LinkageError error;
        /**
         * One slot per linked helper, indexes 0 to 18; AtomicReferenceArray gives per-slot
         * compare-and-set and makes a stored Linkage visible to other threads.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so the first result stored wins and later ones,
         * even a success after a failure, are dropped; reading the slot back returns that winner.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows the stored error on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name, type and descriptor and accepts the result
         * only if it is a CallSite whose target type equals values[2], the requested type. Errors,
         * including LinkageErrors from the bootstrap, pass through as they are; any other
         * throwable, such as the ClassCastException or WrongMethodTypeException raised here, is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object ... values) {
            Object site = null;
            try {
                site = method.invokeWithArguments(values);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(values[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return site;
        }

        static Object constant(MethodHandle method, Object ... values) {
            Object x = null;
            try {
                if (method.type().parameterCount() < 2
                        || method.type().parameterType(0)
                                != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                x = MethodHandles.identity((Class<?>) values[2]).invoke(
                        method.invokeWithArguments(values));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return x;
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and anything else IncompatibleClassChangeError, each with the
         * same message.
         */
        static LinkageError failure(final ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError)
                return (LinkageError) t.getCause();

            LinkageError error = new IncompatibleClassChangeError(
                    t.getMessage());
            if (t instanceof IllegalAccessException)
                error = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException)
                error = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException)
                error = new NoSuchFieldError(t.getMessage());
            // The cause is the original exception's cause when it has one, else the exception
            // itself.
            error.initCause(t.getCause() == null ? t : t.getCause());
            return error;
        }

        /**
         * Throws t unchecked: the cast to the type variable is erased, so a checked Throwable
         * passes through without being declared or wrapped. The RuntimeException return type lets
         * callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }
}
