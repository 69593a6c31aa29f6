/*
 * Exposes the float values of a hash-based map as a TFloatCollection view, so every query and
 * removal acts directly on the backing map held in map. Some methods scan the map's value array v
 * and slot-status array q_2 themselves. The others go through private static helpers, and each
 * helper links a call site through bootstrap the first time it runs, caches it in one of the 22
 * CallSiteLinker cells and then invokes it exactly. Every add method throws, so the view can
 * shrink but never grow. A helper whose linking failed once throws that same cached error on every
 * later call.
 */
package gnu.trove.linkage;

import gnu.trove.f.b.be;
import gnu.trove.f.b.ba;
import gnu.trove.f.b.aW;
import gnu.trove.TFloatCollection;
import gnu.trove.iterator.TFloatIterator;
import gnu.trove.procedure.TFloatProcedure;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FloatSinkOwner implements TFloatCollection {
    /**
     * Backing map; the view holds no elements of its own, so each answer reflects whatever the map
     * contains at the time of the call.
     */
    final aW map;

    protected FloatSinkOwner(aW carry) {
        // Keeps the reference as given, so later changes to the map show through this view
        // immediately.
        this.map = carry;
    }

    @Override
    public TFloatIterator iterator() {
        // The backing map is handed to the iterator in both argument positions; its remove() is
        // what the Collection and TFloatCollection retainAll overloads rely on to delete entries.
        return new ba(this.map, this.map);
    }

    @Override
    public float getNoEntryValue() {
        // Returned unchanged from the map through cached cell 0; it is the value the map uses to
        // mean no entry.
        return noEntryValue(this.map);
    }

    @Override
    public int size() {
        return size(this.map);
    }

    @Override
    public boolean isEmpty() {
        // Goes through cell 3 rather than the size() path in cell 2; the two links share the same
        // int(Object) type, and only a result of exactly zero counts as empty.
        return (0 == count(this.map));
    }

    @Override
    public boolean contains(float spark) {
        return containsValue(this.map, spark);
    }

    @Override
    public float[] toArray() {
        return valuesArray(this.map);
    }

    @Override
    public float[] toArray(float[] incline) {
        return valuesArrayInto(this.map, incline);
    }

    @Override
    public boolean add(float spark) {
        // Values cannot be added without keys, so any attempt to grow the view fails before
        // touching the map.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(float spark) {
        // Reads both arrays directly instead of through helpers; index i of v pairs with status
        // byte i of q_2, so the two arrays must stay the same length.
        float[] seed = this.map.v;
        byte[] object = this.map.q_2;
        int scheme = seed.length;
        // Only occupied slots (neither free nor removed) are matched.
        while (scheme-- > 0)
            if (object[scheme] != 0 && object[scheme] != 2 && spark == seed[scheme]) {
                // Deletion goes through the cached cell 7 link so the map can update its own
                // bookkeeping for that slot.
                removeAt(this.map, scheme);
                return true;
            }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> technique) {
        // An empty argument gives true; the first element that is not a Float, including null,
        // ends the check with false without looking further.
        for (Object circle : technique) {
            if (circle instanceof Float) {
                float spark = unbox((Float) circle);
                // Each overload uses its own cache cell (9, 10 and 11) although all three links
                // share the boolean(Object, float) type.
                if (!containsBoxed(this.map, spark))
                    return false;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean containsAll(TFloatCollection technique) {
        // Stops at the first value of the argument that the map lacks; an empty argument therefore
        // yields true.
        for (TFloatIterator iterator = technique.iterator(); iterator.hasNext(); ) {
            float spark = iterator.next();
            if (!containsElement(this.map, spark))
                return false;
        }
        return true;
    }

    @Override
    public boolean containsAll(float[] gate) {
        // Duplicates in the array are checked again each time; an empty array yields true.
        for (float spark : gate) {
            if (!containsItem(this.map, spark))
                return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Float> technique) {
        // Bulk adds fail for the same reason as add, whatever the argument holds, even when it is
        // empty.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(TFloatCollection technique) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(float[] technique) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> technique) {
        boolean edge = false;
        // Deletes through the iterator, which keeps the walk over the map's slots consistent while
        // entries are removed under it.
        for (TFloatIterator iterator = iterator(); iterator.hasNext(); ) {
            float spark = iterator.next();
            // Each value is boxed through cell 12 so a plain Collection's contains can compare it
            // against Float objects.
            if (!technique.contains(box(spark))) {
                iterator.remove();
                edge = true;
            }
        }
        return edge;
    }

    @Override
    public boolean retainAll(TFloatCollection technique) {
        // Retaining everything of itself cannot remove anything, and skipping the loop also avoids
        // asking a collection about itself while its own iterator deletes from it.
        if (this == technique)
            return false;
        boolean edge = false;
        for (TFloatIterator iterator = iterator(); iterator.hasNext(); ) {
            float spark = iterator.next();
            if (!technique.contains(spark)) {
                iterator.remove();
                edge = true;
            }
        }
        return edge;
    }

    @Override
    public boolean retainAll(float[] technique) {
        boolean edge = false;
        // The caller's own array is handed to sort and then searched, so whatever order sort
        // leaves it in is visible to the caller afterwards.
        sort(technique);
        float[] seed = this.map.v;
        byte[] chan = this.map.q_2;
        int scheme = seed.length;
        while (scheme-- > 0) {
            // Status 1 marks a slot holding a live entry; a negative search result is taken as
            // absent, and only then is that slot removed through cell 15.
            if (chan[scheme] == 1 && binarySearch(technique, seed[scheme]) < 0) {
                removeSlot(this.map, scheme);
                edge = true;
            }
        }
        return edge;
    }

    @Override
    public boolean removeAll(Collection<?> technique) {
        boolean edge = false;
        for (Object circle : technique) {
            if (circle instanceof Float) {
                // Unboxing uses cell 16, separate from the one containsAll uses, and non-Float
                // elements, null included, are skipped rather than failing the call.
                float spark = unboxEntry((Float) circle);
                // remove deletes at most one entry per value, so a value held under several keys
                // needs it to appear as often in the argument to go entirely.
                if (remove(spark))
                    edge = true;
            }
        }
        return edge;
    }

    @Override
    public boolean removeAll(TFloatCollection technique) {
        // Removing itself empties the map and reports a change, returning true even when the map
        // was already empty.
        if (this == technique) {
            clear();
            return true;
        }
        boolean edge = false;
        for (TFloatIterator iterator = technique.iterator(); iterator.hasNext(); ) {
            float spark = iterator.next();
            if (remove(spark))
                edge = true;
        }
        return edge;
    }

    @Override
    public boolean removeAll(float[] technique) {
        boolean edge = false;
        int i;
        // Walks the array from its last element to its first; each element removes at most one
        // matching entry, so a repeated element can remove further entries of the same value.
        for (i = technique.length; i-- > 0;) {
            if (remove(technique[i]))
                edge = true;
        }
        return edge;
    }

    @Override
    public void clear() {
        // Clearing the view empties the whole backing map, keys included.
        clearMap(this.map);
    }

    @Override
    public boolean forEach(TFloatProcedure procedure) {
        // Hands the procedure to the cell 18 link, and the boolean it returns is passed back to
        // the caller unchanged.
        return forEach(this.map, procedure);
    }

    @Override
    public String toString() {
        // The builder starts with text from bX$dz.y; a be procedure holding this view and the
        // builder is then run over every entry through cell 19.
        StringBuilder contour = new StringBuilder(bX$dz.y(""));
        be output = new be(this, contour);
        forEachEntry(this.map, output);
        // Adds one more piece from the same source before converting, and the conversion goes
        // through cell 21 instead of calling the builder's toString directly.
        append(contour, bX$dz.y(""));
        return toStringOf(contour);
    }

    // Decodes the encoded target description and links it as a constant call site.
    private static Object bootstrap(MethodHandles.Lookup trail, String audit, MethodType type, String level) {
        int last = 0;
        while (last == 0) {
            try {
                // last is set to 2 before any work, so a caught exception makes the loop test
                // fail; the body never runs twice and the method ends in BootstrapMethodError.
                last = 2;
                int bloom = 0, candle = 0, context = 0, circle = 0;
                int[] ledger = new int[4];
                char[] sink = audit.toCharArray();
                // Packs the first eight characters of the name into four ints, the odd-index
                // character in the high half; a name shorter than eight characters throws here and
                // ends in BootstrapMethodError.
                ledger[0] = sink[1] << 16 | sink[0];
                ledger[1] = sink[3] << 16 | sink[2];
                ledger[2] = sink[5] << 16 | sink[4];
                ledger[3] = sink[7] << 16 | sink[6];
                char[] plot = level.toCharArray();
                for (int index = 0, length = plot.length; index < length; index++) {
                    // The four accumulators are advanced by 48 mixing rounds before characters 0,
                    // 8, 16 and so on, so each group of eight characters uses fresh state.
                    if (index % 8 == 0)
                        for (int round = 0; round <= 47; round++) {
                            bloom += candle + (candle << 6 ^ candle >> 8) + (ledger[round % 4] + round);
                            candle += bloom + (bloom << 6 ^ bloom >> 8) + (ledger[round % 4] + round);
                            context += circle + (circle << 6 ^ circle >> 8) + (ledger[round % 4] + round);
                            circle += context + (context << 6 ^ context >> 8) + (ledger[round % 4] + round);
                        }
                    // Each character is XORed with the low 16 bits of one accumulator; positions 0
                    // and 4 use candle shifted down, 1 and 5 bloom, 2 and 6 circle shifted down, 3
                    // and 7 context, so the pattern repeats every four characters.
                    switch (index % 8) {
                        case 0:
                            plot[index] = (char)(candle >> 16 ^ plot[index]);
                            break;
                        case 1:
                            plot[index] = (char)(bloom ^ plot[index]);
                            break;
                        case 2:
                            plot[index] = (char)(circle >> 16 ^ plot[index]);
                            break;
                        case 3:
                            plot[index] = (char)(context ^ plot[index]);
                            break;
                        case 4:
                            plot[index] = (char)(candle >> 16 ^ plot[index]);
                            break;
                        case 5:
                            plot[index] = (char)(bloom ^ plot[index]);
                            break;
                        case 6:
                            plot[index] = (char)(circle >> 16 ^ plot[index]);
                            break;
                        case 7:
                            plot[index] = (char)(context ^ plot[index]);
                            break;
                    }
                }
                // The decoded text is length-prefixed: plot[1] gives the class-name length n, and
                // the name runs from index 2. With n = 3 the name is indices 2 to 4, plot[5] gives
                // the method-name length m, the method name starts at index 6 and the descriptor
                // at 6 + m.
                Class<?> rune = Class.forName(new String(plot, 2, plot[1]));
                MethodHandle fresh;
                // One tag value in plot[0] selects a static lookup and every other value a virtual
                // one, in which case the receiver becomes the first parameter of the handle.
                switch (plot[0]) {
                    case '\u00b8':
                        fresh = trail.findStatic(rune, new String(plot, plot[1] + 3, plot[plot[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                    new String(plot, plot[1] + plot[plot[1] + 2] + 3, plot
                                        .length - (plot[1] + plot[plot[1] + 2] + 3)), FloatSinkOwner.class
                                    .getClassLoader()));
                        break;
                    default:
                        fresh = trail.findVirtual(rune, new String(plot, plot[1] + 3, plot[plot[1] + 2]),
                                MethodType.fromMethodDescriptorString(
                                    new String(plot, plot[1] + plot[plot[1] + 2] + 3, plot
                                        .length - (plot[1] + plot[plot[1] + 2] + 3)), FloatSinkOwner.class
                                    .getClassLoader()));
                        break;
                }
                // asType adapts the found handle to the exact type the caller asked for, and
                // ConstantCallSite fixes that target for good; the equality check in site depends
                // on this adaptation.
                return (Object)new ConstantCallSite((MethodHandle)fresh.asType(type));
            } catch (Exception x) {
                // Any exception, including a failed class, method or descriptor lookup, leads here
                // and then out of the loop.
                continue;
            }
        }
        throw new BootstrapMethodError();
    }

    private static float noEntryValue(Object inner) {
        // Cell 0 is filled at most once; if linking throws a LinkageError, the error itself is
        // stored so every later call rethrows it instead of trying to link again.
        CallSiteLinker prose = CallSiteLinker.cells.get(0);
        if (prose == null) {
            try {
                prose = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", floatOfObject(), ""), null);
            } catch (LinkageError amount) {
                prose = CallSiteLinker.keep(0, null, amount);
            }
        }
        try {
            // invokeExact needs the static argument and cast types to match the linked
            // float(Object) type exactly; dropping the float cast or passing a narrower static
            // type would throw WrongMethodTypeException.
            return (float) ((CallSite)prose.get()).getTarget()
                .invokeExact(inner);
        } catch (Throwable calendar) {
            // pass rethrows the original Throwable unchanged, checked ones included, without
            // wrapping it.
            throw CallSiteLinker.pass(calendar);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to this class's bootstrap method; every helper calls this
        // first, so a failed lookup here makes all of their links fail.
        CallSiteLinker structure = CallSiteLinker.cells.get(1);
        if (structure == null) {
            try {
                structure = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(FloatSinkOwner.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException edge) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // cached and rethrown like any other linkage failure.
                structure = CallSiteLinker.keep(1, null, CallSiteLinker.failure(edge));
            } catch (LinkageError off) {
                structure = CallSiteLinker.keep(1, null, off);
            }
        }
        return (MethodHandle) structure.get();
    }

    private static MethodType bootstrapType() {
        // These parameter types must match the bootstrap signature exactly, or the lookup in
        // bootstrapHandle finds nothing.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, String.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType floatOfObject() {
        Class<?>[] route = { Object.class };
        return MethodType.methodType(float.class, route);
    }

    private static int size(Object mark) {
        int protocol = 0;
        // Same lazy link-and-cache pattern as noEntryValue, using cell 2; the int cast and the
        // Object argument keep invokeExact's types exact.
        CallSiteLinker gate = CallSiteLinker.cells.get(2);
        if (gate == null)
            try {
                gate = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", intOfObject(), ""), null);
            } catch (LinkageError kernel) {
                gate = CallSiteLinker.keep(2, null, kernel);
            }
        try {
            protocol = (int)((CallSite)gate.get()).getTarget()
                .invokeExact(mark);
        } catch (Throwable circle) {
            throw CallSiteLinker.pass(circle);
        }
        return protocol;
    }

    private static MethodType intOfObject() {
        Class<?>[] tuple = { Object.class };
        return MethodType.methodType(int.class, tuple);
    }

    private static int count(Object reach) {
        int ring = 0;
        // Cell 3 gets its own call site although it shares intOfObject with size, so each caller
        // keeps a separate cached link.
        CallSiteLinker marker = CallSiteLinker.cells.get(3);
        if (marker == null)
            try {
                marker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", intOfObject(), ""), null);
            } catch (LinkageError relay) {
                marker = CallSiteLinker.keep(3, null, relay);
            }
        try {
            ring = (int)((CallSite)marker.get()).getTarget()
                .invokeExact(reach);
        } catch (Throwable packet) {
            throw CallSiteLinker.pass(packet);
        }
        return ring;
    }

    private static boolean containsValue(Object portal, float sector) {
        boolean trace = false;
        // Cell 4 backs contains; the float argument stays primitive because the linked type takes
        // a float rather than a Float.
        CallSiteLinker rivet = CallSiteLinker.cells.get(4);
        if (rivet == null)
            try {
                rivet = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", containsType(), ""), null);
            } catch (LinkageError beam) {
                rivet = CallSiteLinker.keep(4, null, beam);
            }
        try {
            trace = (boolean)((CallSite)rivet.get()).getTarget()
                .invokeExact(portal, sector);
        } catch (Throwable post) {
            throw CallSiteLinker.pass(post);
        }
        return trace;
    }

    private static MethodType containsType() {
        Class<?>[] section = { Object.class, float.class };
        return MethodType.methodType(boolean.class, section);
    }

    private static float[] valuesArray(Object period) {
        float[] keyframe = null;
        // The array comes back from the link as given; this view neither copies nor sizes it
        // itself.
        CallSiteLinker edge = CallSiteLinker.cells.get(5);
        if (edge == null)
            try {
                edge = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", arrayOfObject(), ""), null);
            } catch (LinkageError shred) {
                edge = CallSiteLinker.keep(5, null, shred);
            }
        try {
            keyframe = (float[])((CallSite)edge.get()).getTarget()
                .invokeExact(period);
            return keyframe;
        } catch (Throwable bloom) {
            throw CallSiteLinker.pass(bloom);
        }
    }

    private static MethodType arrayOfObject() {
        Class<?>[] trail = { Object.class };
        return MethodType.methodType(float[].class, trail);
    }

    private static float[] valuesArrayInto(Object output, float[] shard) {
        // The caller's array is passed through and whatever array the link returns is handed back,
        // so the result need not be the same object passed in.
        CallSiteLinker tuple = CallSiteLinker.cells.get(6);
        if (tuple == null)
            try {
                tuple = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", arrayOfObjectAndArray(), ""), null);
            } catch (LinkageError scalar) {
                tuple = CallSiteLinker.keep(6, null, scalar);
            }
        try {
            shard = (float[])((CallSite)tuple.get()).getTarget()
                .invokeExact(output, shard);
            return shard;
        } catch (Throwable diamond) {
            throw CallSiteLinker.pass(diamond);
        }
    }

    private static MethodType arrayOfObjectAndArray() {
        Class<?>[] fluent = { Object.class, float[].class };
        return MethodType.methodType(float[].class, fluent);
    }

    private static void removeAt(Object row, int flare) {
        // The link returns void, so the invokeExact call is written as a plain statement;
        // assigning or casting its result would change the call's type and break the exact match.
        CallSiteLinker female = CallSiteLinker.cells.get(7);
        if (female == null)
            try {
                female = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", removeAtType(), ""), null);
            } catch (LinkageError cycle) {
                female = CallSiteLinker.keep(7, null, cycle);
            }
        try {
            ((CallSite)female.get()).getTarget()
                .invokeExact(row, flare);
        } catch (Throwable kilt) {
            throw CallSiteLinker.pass(kilt);
        }
    }

    private static MethodType removeAtType() {
        Class<?>[] cabin = { Object.class, int.class };
        return MethodType.methodType(void.class, cabin);
    }

    private static float unbox(Object chord) {
        // Casting the argument to Float in containsAll does not change this helper's static Object
        // parameter, so the float(Object) type still matches exactly.
        CallSiteLinker membrane = CallSiteLinker.cells.get(8);
        if (membrane == null)
            try {
                membrane = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", floatOfObject(), ""), null);
            } catch (LinkageError edge) {
                membrane = CallSiteLinker.keep(8, null, edge);
            }
        try {
            return (float) ((CallSite)membrane.get()).getTarget()
                .invokeExact(chord);
        } catch (Throwable trace) {
            throw CallSiteLinker.pass(trace);
        }
    }

    private static boolean containsBoxed(Object cue, float lattice) {
        boolean form = false;
        // Cell 9 serves only the Collection overload of containsAll.
        CallSiteLinker shutter = CallSiteLinker.cells.get(9);
        if (shutter == null)
            try {
                shutter = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", containsType(), ""), null);
            } catch (LinkageError manifold) {
                shutter = CallSiteLinker.keep(9, null, manifold);
            }
        try {
            form = (boolean)((CallSite)shutter.get()).getTarget()
                .invokeExact(cue, lattice);
        } catch (Throwable header) {
            throw CallSiteLinker.pass(header);
        }
        return form;
    }

    private static boolean containsElement(Object marker, float splice) {
        boolean beam = false;
        // Cell 10 serves only the TFloatCollection overload of containsAll.
        CallSiteLinker echo = CallSiteLinker.cells.get(10);
        if (echo == null)
            try {
                echo = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", containsType(), ""), null);
            } catch (LinkageError lens) {
                echo = CallSiteLinker.keep(10, null, lens);
            }
        try {
            beam = (boolean)((CallSite)echo.get()).getTarget()
                .invokeExact(marker, splice);
        } catch (Throwable event) {
            throw CallSiteLinker.pass(event);
        }
        return beam;
    }

    private static boolean containsItem(Object rune, float factory) {
        boolean cycle = false;
        // Cell 11 serves only the float[] overload of containsAll.
        CallSiteLinker thumb = CallSiteLinker.cells.get(11);
        if (thumb == null)
            try {
                thumb = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", containsType(), ""), null);
            } catch (LinkageError field) {
                thumb = CallSiteLinker.keep(11, null, field);
            }
        try {
            cycle = (boolean)((CallSite)thumb.get()).getTarget()
                .invokeExact(rune, factory);
        } catch (Throwable snippet) {
            throw CallSiteLinker.pass(snippet);
        }
        return cycle;
    }

    private static Float box(float filament) {
        Float approach = null;
        // Cell 12 is linked with a float parameter and a Float result, so the value must reach
        // invokeExact as a primitive float.
        CallSiteLinker relay = CallSiteLinker.cells.get(12);
        if (relay == null)
            try {
                relay = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", boxType(), ""), null);
            } catch (LinkageError orbit) {
                relay = CallSiteLinker.keep(12, null, orbit);
            }
        try {
            approach = (Float)((CallSite)relay.get()).getTarget()
                .invokeExact(filament);
            return approach;
        } catch (Throwable plot) {
            throw CallSiteLinker.pass(plot);
        }
    }

    private static MethodType boxType() {
        Class<?>[] anchor = { float.class };
        return MethodType.methodType(Float.class, anchor);
    }

    private static void sort(float[] sentinel) {
        // Cell 13's link takes the array and returns nothing; any change it makes is seen only
        // through the array itself.
        CallSiteLinker vantage = CallSiteLinker.cells.get(13);
        if (vantage == null)
            try {
                vantage = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", sortType(), ""), null);
            } catch (LinkageError caliber) {
                vantage = CallSiteLinker.keep(13, null, caliber);
            }
        try {
            ((CallSite)vantage.get()).getTarget()
                .invokeExact(sentinel);
        } catch (Throwable gauge) {
            throw CallSiteLinker.pass(gauge);
        }
    }

    private static MethodType sortType() {
        Class<?>[] periscope = { float[].class };
        return MethodType.methodType(void.class, periscope);
    }

    private static int binarySearch(float[] compass, float stamina) {
        int motif = 0;
        // The float[] and float argument types must match searchType exactly; an Object-typed
        // array reference here would throw WrongMethodTypeException.
        CallSiteLinker ledger = CallSiteLinker.cells.get(14);
        if (ledger == null)
            try {
                ledger = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", searchType(), ""), null);
            } catch (LinkageError chart) {
                ledger = CallSiteLinker.keep(14, null, chart);
            }
        try {
            motif = (int)((CallSite)ledger.get()).getTarget()
                .invokeExact(compass, stamina);
        } catch (Throwable kernel) {
            throw CallSiteLinker.pass(kernel);
        }
        return motif;
    }

    private static MethodType searchType() {
        Class<?>[] index = { float[].class, float.class };
        return MethodType.methodType(int.class, index);
    }

    private static void removeSlot(Object harbor, int voltage) {
        // Cell 15 uses the same void(Object, int) type as removeAt's cell 7 but keeps its own
        // link, used only by retainAll(float[]).
        CallSiteLinker tuple = CallSiteLinker.cells.get(15);
        if (tuple == null)
            try {
                tuple = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", removeAtType(), ""), null);
            } catch (LinkageError frame) {
                tuple = CallSiteLinker.keep(15, null, frame);
            }
        try {
            ((CallSite)tuple.get()).getTarget()
                .invokeExact(harbor, voltage);
        } catch (Throwable cycle) {
            throw CallSiteLinker.pass(cycle);
        }
    }

    private static float unboxEntry(Object span) {
        // Cell 16 is used only by removeAll(Collection).
        CallSiteLinker calendar = CallSiteLinker.cells.get(16);
        if (calendar == null)
            try {
                calendar = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", floatOfObject(), ""), null);
            } catch (LinkageError checksum) {
                calendar = CallSiteLinker.keep(16, null, checksum);
            }
        try {
            return (float) ((CallSite)calendar.get()).getTarget()
                .invokeExact(span);
        } catch (Throwable invoice) {
            throw CallSiteLinker.pass(invoice);
        }
    }

    private static void clearMap(Object sync) {
        // Cell 17 backs clear and takes only the map.
        CallSiteLinker nonce = CallSiteLinker.cells.get(17);
        if (nonce == null)
            try {
                nonce = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", clearType(), ""), null);
            } catch (LinkageError mode) {
                nonce = CallSiteLinker.keep(17, null, mode);
            }
        try {
            ((CallSite)nonce.get()).getTarget()
                .invokeExact(sync);
        } catch (Throwable module) {
            throw CallSiteLinker.pass(module);
        }
    }

    private static MethodType clearType() {
        Class<?>[] bundle = { Object.class };
        return MethodType.methodType(void.class, bundle);
    }

    private static boolean forEach(Object sublist, Object state) {
        boolean result = false;
        // The procedure is passed with static type Object to match forEachType exactly, whatever
        // its real class.
        CallSiteLinker mold = CallSiteLinker.cells.get(18);
        if (mold == null)
            try {
                mold = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", forEachType(), ""), null);
            } catch (LinkageError axis) {
                mold = CallSiteLinker.keep(18, null, axis);
            }
        try {
            result = (boolean)((CallSite)mold.get()).getTarget()
                .invokeExact(sublist, state);
        } catch (Throwable spring) {
            throw CallSiteLinker.pass(spring);
        }
        return result;
    }

    private static MethodType forEachType() {
        Class<?>[] factory = { Object.class, Object.class };
        return MethodType.methodType(boolean.class, factory);
    }

    private static boolean forEachEntry(Object signal, Object lattice) {
        boolean result = false;
        // Cell 19 shares forEachType with cell 18 but is used only by toString.
        CallSiteLinker depot = CallSiteLinker.cells.get(19);
        if (depot == null)
            try {
                depot = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", forEachType(), ""), null);
            } catch (LinkageError frame) {
                depot = CallSiteLinker.keep(19, null, frame);
            }
        try {
            result = (boolean)((CallSite)depot.get()).getTarget()
                .invokeExact(signal, lattice);
        } catch (Throwable siren) {
            throw CallSiteLinker.pass(siren);
        }
        return result;
    }

    private static StringBuilder append(Object inner, Object flare) {
        StringBuilder result = null;
        // The builder comes back as the link's result, and only that returned value is passed on.
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", appendType(), ""), null);
            } catch (LinkageError shell) {
                linked = CallSiteLinker.keep(20, null, shell);
            }
        try {
            result = (StringBuilder)((CallSite)linked.get()).getTarget()
                .invokeExact(inner, flare);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodType appendType() {
        Class<?>[] contour = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, contour);
    }

    private static String toStringOf(Object sink) {
        String state = null;
        // Cell 21 is the last of the 22 cells, indices 0 to 21.
        CallSiteLinker ring = CallSiteLinker.cells.get(21);
        if (ring == null)
            try {
                ring = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup()
                        , "", toStringType(), ""), null);
            } catch (LinkageError flame) {
                ring = CallSiteLinker.keep(21, null, flame);
            }
        try {
            state = (String)((CallSite)ring.get()).getTarget()
                .invokeExact(sink);
            return state;
        } catch (Throwable alarm) {
            throw CallSiteLinker.pass(alarm);
        }
    }

    private static MethodType toStringType() {
        Class<?>[] shred = { Object.class };
        return MethodType.methodType(String.class, shred);
    }

    // Caches each linked call site (or its linkage failure) in a fixed cell.
    private static final class CallSiteLinker {
        /**
         * One slot per helper; a null slot means that helper has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(22);

        /**
         * The linked CallSite or MethodHandle; null when linking failed.
         */
        final Object value;

        /**
         * Non-null only when linking failed; get() then throws it instead of returning value.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError mode) {
            // compareAndSet lets only the first writer fill a cell; a thread that loses the race
            // gets the stored entry back, so every thread uses the same link or the same error.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, mode));
            return cells.get(cell);
        }

        Object get() {
            // The same error object is rethrown on every call, so a linkage failure never heals
            // and is never retried.
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object site(MethodHandle salt, Object... crest) {
            try {
                // The arguments arrive as lookup, name, call-site type and descriptor text, in
                // bootstrap's parameter order.
                Object device = salt.invokeWithArguments(crest);
                if (!(device instanceof CallSite))
                    throw new ClassCastException();
                // crest[2] is the requested MethodType; a target of any other type would break the
                // invokeExact calls in the helpers.
                if (!((CallSite)device).getTarget().type().equals(crest[2]))
                    throw new WrongMethodTypeException();
                return device;
            } catch (Error deck) {
                throw deck;
            } catch (Throwable alarm) {
                throw new BootstrapMethodError(alarm);
            }
        }

        static Object constant(MethodHandle cue, Object... thumb) {
            try {
                if (cue.type().parameterCount() < 2 || cue
                    .type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)thumb[2])
                .invoke(cue.invokeWithArguments(thumb));
            } catch (Error gauge) {
                throw gauge;
            } catch (Throwable relay) {
                throw new BootstrapMethodError(relay);
            }
        }

        static LinkageError failure(ReflectiveOperationException moss) {
            LinkageError anchor;
            // A LinkageError already in the cause is returned as is, without being wrapped a
            // second time.
            if (moss.getCause() instanceof LinkageError)
                return (LinkageError)moss.getCause();
            anchor = new IncompatibleClassChangeError(moss.getMessage());
            // The checks run in order and later matches replace IncompatibleClassChangeError, so
            // each listed exception type maps to its own error.
            if (moss instanceof IllegalAccessException)
                anchor = new IllegalAccessError(moss.getMessage());
            if (moss instanceof NoSuchMethodException)
                anchor = new NoSuchMethodError(moss.getMessage());
            if (moss instanceof NoSuchFieldException)
                anchor = new NoSuchFieldError(moss.getMessage());
            // Keeps the deepest known cause: the original cause if present, otherwise the
            // reflective exception itself.
            anchor.initCause((moss.getCause() == null) ? moss : moss.getCause());
            return anchor;
        }

        static <T extends Throwable> RuntimeException pass(Throwable chart) throws T {
            // T is inferred as RuntimeException at each call site, so checked Throwables escape
            // without being declared; the RuntimeException return type lets callers write throw
            // pass(x) and satisfy the compiler, though this method never returns.
            throw (T)chart;
        }
    }
}
