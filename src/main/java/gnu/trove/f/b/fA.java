/*
 * Visits int values and hands each one, together with builder, to call sites that are linked on
 * first use instead of being called directly. On every call to a except the first, builder and the
 * value from bX$dz.y go to one site; then builder and the int go to a second site. A site is
 * resolved by running the private bootstrap through a static cache of three atomic cells. Each
 * resolved site, and any linkage failure, stays cached for as long as the class is loaded. The
 * bootstrap turns its constant string into a class name, a method name and a descriptor, then
 * binds a method handle of the site's type.
 */
package gnu.trove.f.b;

class fA implements gnu.trove.g.R {
    final fz owner;
    final StringBuilder builder;
    /**
     * Starts true and is cleared by the first call, so the first site runs between values but
     * never before the first one.
     */
    private boolean first;

    fA(fz owner, StringBuilder builder) {
        this.owner = owner;
        this.builder = builder;
        this.first = true;
    }

    @Override
    public boolean a(int value) {
        if (first)
            first = false;
        else
            invokeObjectSite(builder, bX$dz.y(""));
        invokeIntSite(builder, value);
        return true;
    }

    
    /**
     * Builds a constant call site of type metaFactoryType. It derives a key from name, transforms
     * constant in place into a member description, and looks that member up through caller. It
     * makes at most one try: attempt is set to 2 before any work, so any caught exception ends the
     * loop and falls through to the BootstrapMethodError.
     */
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String name,
                                              java.lang.invoke.MethodType metaFactoryType,
                                              java.lang.String constant) {
        int attempt = 0;
        while (attempt == 0) {
            java.lang.invoke.MethodHandle calleeHandle;
            try {
                attempt = 2;
                // Initialisation of HashCode algorithm's state.
                int a = 0, b = 0, c = 0, d = 0;
                // The first eight characters of the name make up the four key words.
                char[] key = name.toCharArray();
                // Packs pairs of characters into 32-bit words, with the odd-indexed character in
                // the high half; chars 0x41 at index 0 and 0x42 at index 1 give 0x00420041. A name
                // shorter than eight characters throws here, which ends the attempt.
                int[] keys = new int[]{key[1] << 16 | key[0]
                        , key[3] << 16 | key[2]
                        , key[5] << 16 | key[4]
                        , key[7] << 16 | key[6]};
                char[] content = constant.toCharArray();
                // Each character is XORed in place with 16 bits of the running state; a, b, c and
                // d are never reset, so each block depends on every mixing round before it.
                for (int h = 0; h < content.length; ++h) {
                    if (h % 8 == 0)
                        // Forty-eight rounds of hash code before every block of eight characters.
                        for (int i = 0; i <= 47; ++i) {
                            // i % 4 cycles through the four key words, and adding i makes each of
                            // the 48 rounds differ; int overflow simply wraps.
                            b += a + ((a << 6) ^ (a >> 0x8)) + (keys[i % 4] + i);
                            a += b + ((b << 6) ^ (b >> 0x8)) + (keys[i % 4] + i);
                            d += c + ((c << 6) ^ (c >> 0x8)) + (keys[i % 4] + i);
                            c += d + ((d << 6) ^ (d >> 0x8)) + (keys[i % 4] + i);
                        }
                    // Positions 0 and 4 of a block use the high half of a, 1 and 5 the low half of
                    // b, 2 and 6 the high half of c, and 3 and 7 the low half of d. The char cast
                    // keeps only the low 16 bits. The default case cannot occur, because h is
                    // never negative.
                    switch (h % 8) {
                        case 0:
                            content[h] = (char) (content[h] ^ (a >> 16));
                            break;
                        case 1:
                            content[h] = (char) (content[h] ^ b);
                            break;
                        case 2:
                            content[h] = (char) (content[h] ^ (c >> 16));
                            break;
                        case 3:
                            content[h] = (char) (content[h] ^ d);
                            break;
                        case 4:
                            content[h] = (char) (content[h] ^ (a >> 16));
                            break;
                        case 5:
                            content[h] = (char) (content[h] ^ b);
                            break;
                        case 6:
                            content[h] = (char) (content[h] ^ (c >> 16));
                            break;
                        case 7:
                            content[h] = (char) (content[h] ^ d);
                            break;
                        default:
                            break;
                    }
                }
                // The result is laid out as: a selector at index 0, the class-name length at index
                // 1, the class name from index 2, the method-name length right after it, the
                // method name, and then the descriptor to the end. With content[1] = 5, the name
                // length sits at index 7; a name of length 3 fills 8 to 10, so the descriptor
                // starts at 5 + 3 + 3 = 11.
                java.lang.Class<?> declaringClass = java.lang.Class.forName(new java.lang.String(content, 2, content[1])); // Declaring class qualified name.
                java.lang.invoke.MethodHandle foundHandle;
                // 0xb8 is the invokestatic opcode; anything else is looked up as a virtual method.
                switch (content[0]) {
                    case '\u00b8':
                        foundHandle = caller.findStatic(declaringClass,
                                new java.lang.String(content, content[1] + 3, content[content[1] + 2]), // Method's unqualified name.
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(content, content[1] + content[content[1] + 2] + 3, content.length - (content[1] + content[content[1] + 2] + 3)), fA.class.getClassLoader()));
                        break;
                    default:
                        foundHandle = caller.findVirtual(declaringClass,
                                new java.lang.String(content, content[1] + 3, content[content[1] + 2]), // Method's unqualified name.
                                java.lang.invoke.MethodType.fromMethodDescriptorString(new java.lang.String(content, content[1] + content[content[1] + 2] + 3, content.length - (content[1] + content[content[1] + 2] + 3)), fA.class.getClassLoader()));
                        break;
                }
                // Adapts the handle to the exact type the site asked for; if the types cannot be
                // converted, asType throws and the attempt ends.
                calleeHandle = foundHandle.asType(metaFactoryType);
            } catch (java.lang.Exception e) {
                // Only Exceptions are caught, so a missing class or member or a bad offset leads
                // to the BootstrapMethodError below. Errors, such as a class-initialization
                // failure, propagate unchanged.
                continue;
            }
            // ConstantCallSite fixes the target, so this handle serves every later call made
            // through the cache.
            return new java.lang.invoke.ConstantCallSite(calleeHandle);
        }

        // Reached only after a caught exception, since a successful pass returns from inside the
        // loop.
        throw new java.lang.BootstrapMethodError();
    }
    /**
     * Links cell 0 on first use, then invokes its target with (Object, Object) and a StringBuilder
     * result. Two threads may both run the bootstrap, but store keeps only the first result and
     * both use it. A failure is stored too, so later calls rethrow the same error without
     * retrying.
     */
    private static java.lang.StringBuilder invokeObjectSite(java.lang.Object arg1, java.lang.Object arg2) {
        CallSiteCache cache =
                CallSiteCache.cells.get(0);
        // If target is null then we haven't used this call site.
        if (cache == null) {
            
            // We must try resolve call site.
            try {
                // Catching LinkageError covers every link failure, because link turns all
                // non-Errors into BootstrapMethodError, which is itself a LinkageError.
                cache = CallSiteCache.store(0,
                                              CallSiteCache.link(bootstrapHandle(),
                                                      java.lang.invoke.MethodHandles.lookup(),
                                                      "",
                                                      objectSiteType(),
                                                      ""),
                                              null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.store(0,
                                              null,
                                              error);
            }
        }
        
        // At this stage, if we haven't thrown an exception, we have the resolved site target.
        try {
            // invokeExact needs the call's static type to match the target exactly. link already
            // checked that the target equals objectSiteType, and this cast and these argument
            // types reproduce it.
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(arg1 , arg2);
        } catch (java.lang.Throwable throwable) { // Rethrow exception as if it were unchecked.
            // Checked exceptions from the target pass through unwrapped; the throw keyword only
            // tells the compiler the method ends here.
            throw CallSiteCache.<java.lang.RuntimeException>rethrow(throwable);
        }
    }
    /**
     * Looks up this class's static bootstrap once and caches it in cell 1, which both call sites
     * share. A failed lookup is turned into a LinkageError and cached, so every later request
     * rethrows it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache cache =
                CallSiteCache.cells.get(1);
        // If the cell is empty then the bootstrap method hasn't been looked up yet.
        if (null == cache) {
            
            try {
                // Searches this class for a static method with bootstrapType's signature; a
                // NoSuchMethodException or IllegalAccessException goes to the first catch below.
                java.lang.invoke.MethodHandle bootstrapHandle = java.lang.invoke.MethodHandles.lookup().findStatic(fA.class, "", bootstrapType());
                cache = CallSiteCache.store(1,
                                              bootstrapHandle,
                                              null);
            } catch (ReflectiveOperationException e) {
                // We could not resolve the bootstrap method target. Name, Type or Access must be incorrect.
                cache = CallSiteCache.store(1,
                                              null,
                                              CallSiteCache.toError(e));
            } catch (java.lang.LinkageError e) {
                // We cannot resolve the bootstrap method.
                cache = CallSiteCache.store(1,
                                              null,
                                              e);
            }
        }
        // At this stage, if we haven't thrown an exception, we have the resolved bootstrap handle.
        return (java.lang.invoke.MethodHandle) cache.get();
    }
    /**
     * Matches the four arguments that link passes after the handle: a lookup, a name, the site
     * type and a constant string, with an Object result.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] argumentTypes = new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.String.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, argumentTypes);
    }
    /**
     * link compares the bootstrapped target against this exact type, so a target that returns
     * anything but StringBuilder is rejected.
     */
    private static java.lang.invoke.MethodType objectSiteType() {
        java.lang.Class<?>[] argumentTypes = new java.lang.Class<?>[] { java.lang.Object.class
                ,java.lang.Object.class
                ,};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, argumentTypes);
    }
    /**
     * Links cell 2 on first use and invokes it with an Object and a primitive int, so the int is
     * never boxed; failures are cached as for cell 0.
     */
    private static java.lang.StringBuilder invokeIntSite(java.lang.Object arg1, int arg2) {
        CallSiteCache cache =
                CallSiteCache.cells.get(2);
        // If target is null then we haven't used this call site.
        if (cache == null) {
            
            // We must try resolve call site.
            try {
                cache = CallSiteCache.store(2,
                                              CallSiteCache.link(bootstrapHandle(),
                                                      java.lang.invoke.MethodHandles.lookup(),
                                                      "",
                                                      intSiteType(),
                                                      ""),
                                              null);
            } catch (java.lang.LinkageError error) {
                cache = CallSiteCache.store(2,
                                              null,
                                              error);
            }
        }
        
        // At this stage, if we haven't thrown an exception, we have the resolved site target.
        try {
            return (java.lang.StringBuilder) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(arg1 , arg2);
        } catch (java.lang.Throwable throwable) { // Rethrow exception as if it were unchecked.
            throw CallSiteCache.<java.lang.RuntimeException>rethrow(throwable);
        }
    }
    /**
     * The second parameter must stay primitive int to match invokeIntSite's invokeExact call, or
     * that call throws WrongMethodTypeException.
     */
    private static java.lang.invoke.MethodType intSiteType() {
        java.lang.Class<?>[] argumentTypes = new java.lang.Class<?>[] { java.lang.Object.class
                ,int.class
                ,};
        return java.lang.invoke.MethodType.methodType(java.lang.StringBuilder.class, argumentTypes);
    }

    /**
     * One instance per filled cell holds either a resolved value or the LinkageError from
     * resolving it. Cells 0 and 2 hold the two call sites and cell 1 the bootstrap handle; a null
     * cell means not yet resolved.
     */
    private static final class CallSiteCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache>(3);
        
        final java.lang.Object value;
        /**
         * Non-null only when resolution failed, and then value is null.
         */
        final java.lang.LinkageError error;
        
        CallSiteCache(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCache store(int cellIndex, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet fills only an empty cell, so the first stored entry wins and is never
            // replaced; reading the cell back returns that winner even if this call lost the race.
            cells.compareAndSet(cellIndex, null, new CallSiteCache(value, error));
            return cells.get(cellIndex);
        }
        
        java.lang.Object get() {
            // A failed link is kept and rethrown on every use.
            if (null != error) {
                throw error;
            }
            return value;
        }
        
        /**
         * Invokes the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested site type.
         */
        static java.lang.Object link(java.lang.invoke.MethodHandle bootstrapHandle, java.lang.Object... arguments) {
            try {
                java.lang.Object callSite   = bootstrapHandle.invokeWithArguments(arguments);
                
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                java.lang.invoke.MethodType targetType = ((java.lang.invoke.CallSite) callSite).getTarget().type();
                
                // equals needs identical parameter and return types, so a target that could merely
                // be converted is still rejected.
                if (!targetType.equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                
                return callSite;
            } catch (java.lang.Error e) {
                // Errors pass through unwrapped, so a LinkageError keeps its type; anything else,
                // including the two exceptions thrown above, becomes a BootstrapMethodError.
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then invokes it.
         * The result passes through an identity handle for the Class in arguments[2], so invoke
         * converts it to that type or throws, and the failure is wrapped as BootstrapMethodError.
         */
        static java.lang.Object constantValue(java.lang.invoke.MethodHandle bootstrapHandle, java.lang.Object... arguments) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2
                        || bootstrapHandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrapHandle.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A NoSuchMethodException with no
         * cause becomes a NoSuchMethodError caused by that exception, and a cause that is already
         * a LinkageError is returned as is. Unmatched types become IncompatibleClassChangeError.
         */
        static java.lang.LinkageError toError(java.lang.ReflectiveOperationException roe) {
            if (roe.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError) roe.getCause();
            java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof java.lang.IllegalAccessException)
                le = new java.lang.IllegalAccessError(roe.getMessage());
            if (roe instanceof java.lang.NoSuchMethodException)
                le = new java.lang.NoSuchMethodError(roe.getMessage());
            if (roe instanceof java.lang.NoSuchFieldException)
                le = new java.lang.NoSuchFieldError(roe.getMessage());
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        /**
         * Throws any Throwable without a checked-exception declaration: the cast to T is erased,
         * so nothing is checked at run time and the original object propagates. The
         * RuntimeException return type only lets callers write throw in front of the call.
         */
        static <T extends java.lang.Throwable>
        java.lang.RuntimeException rethrow(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
