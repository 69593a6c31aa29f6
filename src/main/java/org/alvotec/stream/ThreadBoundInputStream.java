/*
 * Presents an InputStream whose reads and close go to a delegate stream kept separately for each
 * thread in an InheritableThreadLocal. The public methods do not call the holder or the delegate
 * directly. Each goes through a private static helper that, on first use, builds a call site with
 * a bootstrap method handle, caches the result in one slot of a shared atomic array, and then
 * invokes the call site's target. The bootstrap, resolveCallSite, decodes its string argument into
 * a class, a member name and a descriptor, and binds that method to the call site. A linking
 * failure is cached too, so every later call through that slot rethrows the same error.
 */
package org.alvotec.stream;

import java.io.InputStream;

/**
 * An InputStream implementation that tracks an {@link InputStream} per Thread and delegates to that stream.
 */
public class ThreadBoundInputStream extends java.io.InputStream {

    /**
     * An InheritableThreadLocal gives a thread created after a value is set the parent's value at
     * creation, so child threads start with the parent's delegate. The field itself is passed to
     * the helpers rather than used directly.
     */
    private final InheritableThreadLocal<InputStream> streamHolder
            = new InheritableThreadLocal<InputStream>();

    /**
     * Change the internal stream that is delegated to by methods in this wrapping stream.
     *
     * @param newStream The new stream to replace the currently tracked delegate.
     * @return The previous stream that was tracked by this tool.
     */
    public InputStream replaceStream(InputStream newStream) {

            // The old value is read before the new one is stored, so the method returns the
            // earlier delegate and not newStream.
            InputStream previous = (InputStream) getPrevious(streamHolder);
            setCurrent(streamHolder, newStream);

            return previous;

    }

    @Override
    public void close() {

            InputStream inputStream = (InputStream) getForClose(streamHolder);
            // Closing with no delegate bound for the current thread does nothing and throws
            // nothing.
            if (inputStream != null) {
                closeStream(inputStream);
            }

    }

    @Override
    public int read() {

            InputStream inputStream = (InputStream) getForRead(streamHolder);

            if (inputStream != null) {
                return readByte(inputStream);
            }

            // When the current thread has no delegate, this returns -1, which the InputStream
            // contract treats as end of stream.
            return -1;

    }

    /**
     * Serves as the bootstrap method; its signature must match bootstrapType. It builds four key
     * words from the first eight characters of key and uses them to decode encoded. It then looks
     * up the named static or virtual method, adapts it to callType, and wraps it in a
     * ConstantCallSite. A key shorter than eight characters fails on indexing, and that failure
     * surfaces as a BootstrapMethodError.
     */
    private static java.lang.Object resolveCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String key,java.lang.invoke.MethodType callType, java.lang.String encoded) {

        int ignored = 0;

        Object callSite = null;

        byte state = 0;

        Exception failure = null;

        // The loop body runs once: state is set to 2 at the top of the try and again in the catch,
        // so the condition fails after the first pass.
        while(state==0) {

            try {
                state = 2;

                int hashA = 0x00000000,hashB = 0x00000000,hashC = 0x00000000,hashD = 0x00000000;

                int keyWords[] = new int[4];

                char keyChars[] = key.toCharArray();

                // Each word packs two characters, with the odd-indexed one in the high 16 bits;
                // for example, characters 0x61 then 0x62 give 0x00620061.
                keyWords[0] = (keyChars[1]<<16) | keyChars[0];

                keyWords[1] = (keyChars[3]<<16) | keyChars[2];

                keyWords[2] = (keyChars[5]<<16) | keyChars[4];

                keyWords[3] = (keyChars[7]<<16) | keyChars[6];

                char decoded[] = encoded.toCharArray();

                int position=0,length = decoded.length;

                // Every eight characters the keystream derived from the key is advanced and XORed into the text
                while(position<length) {

                    // At the start of each eight-character block, 48 mixing rounds advance all
                    // four accumulators. The accumulators carry over from block to block, so
                    // characters must be decoded in order from position 0.
                    if((position%8) ==0) {

                        for(int i=0;i<=47;i++) {

                            hashB += (hashA + ((hashA << 6)^(hashA >> 8)) + (keyWords[i%4] + i));

                            hashA += (hashB + ((hashB << 6)^(hashB >> 8)) + (keyWords[i%4] + i));

                            hashD += (hashC + ((hashC << 6)^(hashC >> 8)) + (keyWords[i%4] + i));

                            hashC += (hashD + ((hashD << 6)^(hashD >> 8)) + (keyWords[i%4] + i));

                        }

                    }

                    // Positions 0, 2, 4 and 6 XOR with bits 16 to 31 of hashA or hashC. Positions
                    // 1, 3, 5 and 7 XOR with the low 16 bits of hashB or hashD, because the char
                    // cast drops the rest. Each block therefore uses every accumulator twice.
                    switch(position%8) {

                        case 0:

                            decoded[position] = (char) ((hashA >> 16)^decoded[position]);

                            break;

                        case 1:

                            decoded[position] = (char) ((hashB)^decoded[position]);

                            break;

                        case 2:

                            decoded[position] = (char) ((hashC >> 16)^decoded[position]);

                            break;

                        case 3:

                            decoded[position] = (char) (hashD^decoded[position]);

                            break;

                        case 4:

                            decoded[position] = (char) ((hashA >> 16)^decoded[position]);

                            break;

                        case 5:

                            decoded[position] = (char) (hashB^decoded[position]);

                            break;

                        case 6:

                            decoded[position] = (char) ((hashC >> 16)^decoded[position]);

                            break;

                        case 7:

                            decoded[position] = (char) (hashD^decoded[position]);

                            break;

                    }

                    position++;

                }

                // Decoded layout: kind, class name length, class name, member name length, member name, descriptor
                Class owner = Class.forName(new String(decoded,2,decoded[1]));

                java.lang.invoke.MethodHandle handle;

                // A kind value of 0xb8 selects findStatic; any other value selects findVirtual
                // with the same name and descriptor slices.
                switch(decoded[0]) {

                    case 0xb8:

                        // The descriptor is resolved with this class's loader, so any type it
                        // names must be visible to that loader.
                        handle = lookup.findStatic(owner,new String (decoded,decoded[1]+((int) 3),decoded[decoded[1]+((int) 2)]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String (decoded,(decoded[1]+decoded[decoded[1]+((int) 2)])+((int) 3),(decoded.length-((decoded[1]+decoded[decoded[1]+((int) 2)])+((int) 3)))),org.alvotec.stream.ThreadBoundInputStream.class.getClassLoader()));

                        break;

                    default:

                        handle = lookup.findVirtual(owner,new String (decoded,decoded[1]+((int) 3),decoded[decoded[1]+((int) 2)]),java.lang.invoke.MethodType.fromMethodDescriptorString(new String (decoded,(decoded[1]+decoded[decoded[1]+((int) 2)])+((int) 3),(decoded.length-((decoded[1]+decoded[decoded[1]+((int) 2)])+((int) 3)))),org.alvotec.stream.ThreadBoundInputStream.class.getClassLoader()));

                        break;

                }

                // asType makes the handle's type equal callType, which site checks, and a
                // ConstantCallSite's target never changes after linking.
                callSite = new java.lang.invoke.ConstantCallSite(handle.asType(callType));

            } catch(Exception error) {

                state = 2;

                failure = error;

            }

        }

        // Any exception from decoding, class loading, lookup or adaptation reaches the caller only
        // as a BootstrapMethodError.
        if(failure!=null) {

            throw new BootstrapMethodError();

        }

        return callSite;

    }

    /**
     * Uses slot 0 with type (Object)Object: it links once, then passes the holder to the bound
     * target and returns its result.
     */
    private static Object getPrevious(java.lang.Object holder) {

        org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.cells.get(0);

        if(linked==null) {

            try {

                // If linking throws a LinkageError, the error is stored in the slot, so later
                // calls rethrow it from get instead of trying to link again.
                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(0, org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.site(org.alvotec.stream.ThreadBoundInputStream.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", org.alvotec.stream.ThreadBoundInputStream.objectToObjectType(), ""),null);

            } catch(java.lang.LinkageError linkageError) {

                linked =  org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(0, null, linkageError);

            }

        }

        try {

            // invokeExact needs the call's static types to equal the target type exactly. The
            // Object casts on the argument and result make this call (Object)Object, and any other
            // cast would throw WrongMethodTypeException.
            return (java.lang.Object) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact( (java.lang.Object) holder);

        } catch(Throwable thrown) {

            // pass rethrows the throwable unchanged, so even a checked exception from the target
            // propagates without wrapping.
            throw org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.pass(thrown);

        }

    }

    /**
     * Slot 1 caches a handle to a static method of this class with the bootstrap signature. Every
     * other slot needs this handle before it can link.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {

        java.lang.invoke.MethodHandle handle;

        org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.cells.get(1);

        if(linked==null) {

            try {

                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.alvotec.stream.ThreadBoundInputStream.class, "", org.alvotec.stream.ThreadBoundInputStream.bootstrapType()),null);

            } catch(java.lang.ReflectiveOperationException error) {

                // A reflective lookup exception is turned into the matching LinkageError, so that
                // the slot can store it and rethrow it.
                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(1, null, org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage .failure(error));

            } catch(java.lang.LinkageError error) {

                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(1, null, error);

            }

        }

        handle = (java.lang.invoke.MethodHandle) linked.get();

        return handle;

    }

    /**
     * These four parameters and the Object return must stay in step with resolveCallSite's
     * declaration, or the findStatic lookup fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {

        java.lang.invoke.MethodType type;

        java.lang.Class parameters[]={java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.String.class};

        type = java.lang.invoke.MethodType.methodType(java.lang.Object.class,parameters);

        return type;

    }

    private static java.lang.invoke.MethodType objectToObjectType() {

        java.lang.invoke.MethodType type;

        java.lang.Class parameters[]={java.lang.Object.class};

        type = java.lang.invoke.MethodType.methodType(java.lang.Object.class,parameters);

        return type;

    }

    /**
     * Uses slot 2 with type (Object,Object)void and passes the holder and the new stream to the
     * bound target.
     */
    private static void setCurrent(java.lang.Object holder, java.lang.Object stream) {

        org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.cells.get(2);

        if(linked==null) {

            try {

                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(2, org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.site(org.alvotec.stream.ThreadBoundInputStream.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", org.alvotec.stream.ThreadBoundInputStream.objectObjectToVoidType(), ""),null);

            } catch(java.lang.LinkageError linkageError) {

                linked =  org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(2, null, linkageError);

            }

        }

        try

        {

            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact( (java.lang.Object) holder,(java.lang.Object) stream);

        } catch(Throwable thrown) {

            throw org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.pass(thrown);

        }

    }

    private static java.lang.invoke.MethodType objectObjectToVoidType() {

        java.lang.invoke.MethodType type;

        java.lang.Class parameters[]={java.lang.Object.class,java.lang.Object.class};

        type = java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,parameters);

        return type;

    }

    /**
     * Uses slot 3, with the same (Object)Object shape as getPrevious but its own call site and
     * binding.
     */
    private static Object getForClose(java.lang.Object holder) {

        org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.cells.get(3);

        if(linked==null) {

            try {

                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(3, org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.site(org.alvotec.stream.ThreadBoundInputStream.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", org.alvotec.stream.ThreadBoundInputStream.objectToObjectType(), ""),null);

            } catch(java.lang.LinkageError linkageError) {

                linked =  org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(3, null, linkageError);

            }

        }

        try

        {

            return (java.lang.Object) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact( (java.lang.Object) holder);

        } catch(Throwable thrown) {

            throw org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.pass(thrown);

        }

    }

    /**
     * Uses slot 4 with type (Object)void and passes the stream to the bound target.
     */
    private static void closeStream(java.lang.Object stream) {

        org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.cells.get(4);

        if(linked==null) {

            try {

                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(4, org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.site(org.alvotec.stream.ThreadBoundInputStream.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", org.alvotec.stream.ThreadBoundInputStream.objectToVoidType(), ""),null);

            } catch(java.lang.LinkageError linkageError) {

                linked =  org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(4, null, linkageError);

            }

        }

        try

        {

            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact( (java.lang.Object) stream);

        } catch(Throwable thrown) {

            throw org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.pass(thrown);

        }

    }

    private static java.lang.invoke.MethodType objectToVoidType() {

        java.lang.invoke.MethodType type;

        java.lang.Class parameters[]={java.lang.Object.class};

        type = java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,parameters);

        return type;

    }

    /**
     * Uses slot 5 with type (Object)Object; read relies on its result being null when nothing is
     * bound.
     */
    private static Object getForRead(java.lang.Object holder) {

        org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.cells.get(5);

        if(linked==null) {

            try {

                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(5, org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.site(org.alvotec.stream.ThreadBoundInputStream.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", org.alvotec.stream.ThreadBoundInputStream.objectToObjectType(), ""),null);

            } catch(java.lang.LinkageError linkageError) {

                linked =  org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(5, null, linkageError);

            }

        }

        try

        {

            return (java.lang.Object) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact( (java.lang.Object) holder);

        } catch(Throwable thrown) {

            throw org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.pass(thrown);

        }

    }

    /**
     * Uses slot 6 with type (Object)int; the int cast on the result is part of what makes
     * invokeExact match.
     */
    private static int readByte(java.lang.Object stream) {

        org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.cells.get(6);

        if(linked==null) {

            try {

                linked = org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(6, org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.site(org.alvotec.stream.ThreadBoundInputStream.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(), "", org.alvotec.stream.ThreadBoundInputStream.objectToIntType(), ""),null);

            } catch(java.lang.LinkageError linkageError) {

                linked =  org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.keep(6, null, linkageError);

            }

        }

        try

        {

            return (int) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact( (java.lang.Object) stream);

        } catch(Throwable thrown) {

            throw org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage.pass(thrown);

        }

    }

    private static java.lang.invoke.MethodType objectToIntType() {

        java.lang.invoke.MethodType type;

        java.lang.Class parameters[]={java.lang.Object.class};

        type = java.lang.invoke.MethodType.methodType(java.lang.Integer.TYPE,parameters);

        return type;

    }

    /**
     * Each instance records the outcome of linking one slot, holding either the linked value or
     * the LinkageError that stopped it. The array has seven slots, indexed 0 to 6.
     */
    private static final class CallSiteLinkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage>(7);

        final java.lang.Object value;

        final LinkageError error;

        CallSiteLinkage(java.lang.Object value, LinkageError error) {

            this.value = value;

            this.error = error;

        }

        static org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage keep(int cell, java.lang.Object value, LinkageError error) {

            // compareAndSet installs a value only into an empty slot, so threads that race to link
            // agree on whichever result was stored first. Reading the slot back returns that
            // winner, which may not be the instance built here.
            cells.compareAndSet(cell,null,new org.alvotec.stream.ThreadBoundInputStream.CallSiteLinkage(value,error));

            return cells.get(cell);

        }

        /**
         * A cached error is thrown again on every call, so a slot that failed to link fails the
         * same way each time.
         */
        java.lang.Object get() {

            java.lang.Object result;

            if(error!=null) {

                throw error;

            }

            result = value;

            return result;

        }

        /**
         * args[2] is the call's MethodType. The bootstrap must return a CallSite whose target type
         * equals it exactly, otherwise linking fails. Errors propagate unchanged, and any other
         * throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {

            boolean type = true;

            Object made;

            try

            {

                made = (java.lang.Object) bootstrap.invokeWithArguments(args);

                if(!(made instanceof java.lang.invoke.CallSite)) {

                    throw new java.lang.ClassCastException();

                }

                type = ((java.lang.invoke.CallSite)made).getTarget().type().equals(args[2]);

                if(!type) {

                    throw new java.lang.invoke.WrongMethodTypeException();

                }

            } catch(java.lang.Error error) {

                throw error;

            } catch(Throwable thrown) {

                throw new BootstrapMethodError(thrown);

            }

            return made;

        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {

            java.lang.Object result;

            try {

                // Rejects a bootstrap that has fewer than two parameters or whose first parameter
                // is not a Lookup.
                if((bootstrap.type().parameterCount()<2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {

                    throw new BootstrapMethodError();

                }

                java.lang.invoke.MethodHandle identity= java.lang.invoke.MethodHandles.identity((Class) args[2]);

                // The identity handle for the class in args[2] converts the bootstrap's result to
                // that type, or throws if it cannot.
                result = identity.invoke(bootstrap.invokeWithArguments(args));

            } catch(java.lang.Error error) {

                throw error;

            } catch(Throwable thrown) {

                throw new BootstrapMethodError(thrown);

            }

            return result;

        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException error) {

            if(error.getCause() instanceof java.lang.LinkageError) {

                return (LinkageError) error.getCause();

            }

            LinkageError le = new java.lang.IncompatibleClassChangeError(error.getMessage());

            if(error instanceof java.lang.IllegalAccessException) {

                le = new java.lang.IllegalAccessError(error.getMessage());

            }

            if(error instanceof java.lang.NoSuchMethodException) {

                le = new java.lang.NoSuchMethodError(error.getMessage());

            }

            if(error instanceof java.lang.NoSuchFieldException) {

                le = new java.lang.NoSuchFieldError(error.getMessage());

            }

            // Attaches the underlying cause when there is one, and otherwise the reflective
            // exception itself.
            le.initCause((error.getCause()==null?error:error.getCause()));

            return le;

        }

        /**
         * At each call site T is inferred as an unchecked type, so the cast lets any throwable
         * escape without a throws clause. The RuntimeException return type lets callers write
         * throw pass(...) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable thrown)

                throws T {

            throw (T)thrown;

        }

    }

}
