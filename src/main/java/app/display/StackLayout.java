/*
 * Arranges a container's children in one column (VERTICAL) or one row (HORIZONTAL) for AWT.
 * layoutContainer walks the children in order and keeps a running position along the stacking axis
 * that grows by each child's size plus the gap, while the alignment sets the position on the other
 * axis. preferredLayoutSize and minimumLayoutSize add up child sizes the same way to report the
 * space the stack needs. Every read of the container or a child, and every bounds assignment, goes
 * through a private static helper. On first use that helper links a call site through bootstrap
 * and caches it, or the linkage error, in one of sixteen shared CallLinkage cells.
 */
package app.display;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.lang.invoke.WrongMethodTypeException;

/**
 * Component layout following a simple stack model.
 *
 * There is no column / row constraint per component.
 * The only constraint is the alignment option.
 * CENTER places components in the middle, LEFT (or TOP) 
 * and RIGHT (or BOTTOM) align the component to that side.
 */
public class StackLayout implements LayoutManager, java.io.Serializable {

	/** Orientation (VERTICAL: stack top to bottom, HORIZONTAL: stack left to right) */
    public static final int VERTICAL = 0, HORIZONTAL = 1;
	
	/**
	 * LEFT and TOP share the value 0, and RIGHT and BOTTOM share 4. One stored alignment therefore
	 * means a horizontal side for a vertical stack and a vertical side for a horizontal one, which
	 * is why the two switches in layoutContainer use RIGHT and BOTTOM for the same case.
	 */
	public static final int LEFT = 0, TOP = 0;
    public static final int CENTER = 1;
    public static final int FILL = 2;
	public static final int BOTTOM = 4;
	public static final int RIGHT = 4;

    /**
     * Only the constructors that take no gap argument read this, at construction time. Changing it
     * affects layouts created afterwards, not existing ones.
     */
    public static int defaultGap = 5;

    /**
     * All three fields are set only by the three-argument constructor, after it has normalized
     * them, so the layout methods never see an out-of-range value.
     */
    protected int orientation;
	protected int alignment;
    protected int gap;

	/**
	 * Delegates to the full constructor: a vertical stack, aligned to the leading side, with the
	 * current defaultGap.
	 */
	public StackLayout() {
        this(VERTICAL, LEFT, defaultGap); 
    }

    public StackLayout(int orientation) {
        this(orientation, LEFT, defaultGap); 
    }

    public StackLayout(int orientation, int alignment, int gap) {
        // Any orientation other than HORIZONTAL becomes VERTICAL, and any unknown alignment (for
        // example 3) becomes LEFT. A gap of -2 becomes 0, so the running position never moves
        // backwards between children.
        if (orientation != HORIZONTAL) orientation = VERTICAL;
		if (alignment != CENTER && alignment != FILL && alignment != RIGHT) alignment = LEFT;
        if (gap < 0) gap = 0;
        this.orientation = orientation;
		this.alignment = alignment;
        this.gap = gap;
    }

	/**
	 * 	Layout components and set their bounds.
	 *  @param parent Parent container
	 */
	@Override
	public void layoutContainer(final Container parent) {
        // The parent's size and insets are fetched once, before the loop, and shared by all
        // children.
        Dimension size = containerSize(parent);
        Insets insets = containerInsets(parent);
        // Along the stacking axis this position accumulates from the leading inset. Along the
        // other axis it is recomputed for each child by the alignment switch.
        int xP=insets.left,yP=insets.top;

        Component fChildren[] = layoutChildren(parent);

		if (orientation == VERTICAL) {
	        for (int i = 0; i < fChildren.length; i++) {
	            Dimension sd = layoutPreferredVertical(fChildren[i]);
            
				// The constructor limits alignment to exactly the four case values, so one branch
				// always runs and xP is never left over from the previous child.
				switch (alignment) {
					case LEFT: {
						xP = insets.left;
						break;
					}
					case CENTER: {
	                    // Example: with a width of 200, a child width of 100 and left and right
	                    // insets of 10, this gives ((200 - 100) >> 1) + 10 - 10 = 50. The shift
	                    // halves the difference and rounds down.
	                    xP = ((size.width - sd.width) >> 1) + insets.left - insets.right;
						break;
					}
					case FILL: {
						xP = insets.left;
						// FILL replaces the preferred width with the full inner width, so every
						// child is stretched to the same width, e.g. 200 - 10 - 10 = 180.
						sd.width = size.width - insets.left - insets.right;
						break;
					}
					case RIGHT: {
						// Example: width 200, child width 100, right inset 10 gives x = 90, so the
						// child's right edge touches the inner right edge.
						xP = size.width - sd.width - insets.right;
						break;
					}
				}			
	            // The width and height passed here are the possibly stretched sd values. The
	            // child's own preferred height is always kept along the stacking axis.
	            placeChildVertical(fChildren[i],xP,yP,sd.width,sd.height);

	            // Moves down by this child's height plus the gap. After the last child the
	            // position sits one gap past the final edge, which is harmless because it is not
	            // used again.
	            yP += sd.height + gap;
	        }
		} else {
			for (int i = 0; i < fChildren.length; i++) {
				Dimension sd = layoutPreferredHorizontal(fChildren[i]);

				switch(alignment) {
					case LEFT: {
						yP = insets.top;
						break;
					}
					case CENTER: {
	                    // Mirrors the vertical CENTER case on the y axis, using height and the top
	                    // and bottom insets.
	                    yP = ((size.height - sd.height) >> 1) + insets.top - insets.bottom;
						break;
					}
					case FILL: {
						yP = insets.top;
						// Stretches each child to the full inner height, the horizontal
						// counterpart of the vertical FILL case.
						sd.height = size.height - insets.top - insets.bottom;
						break;
					}
					case BOTTOM: {
						yP = size.height - sd.height - insets.bottom;
						break;
					}
				}
				placeChildHorizontal(fChildren[i],xP,yP,sd.width,sd.height);

				// Moves right by this child's width plus the gap.
				xP += sd.width + gap;
			}
		}
	}

	/**
	 * 	Compute the preferred size of the container.
	 *  @param parent Parent container
	 */
	@Override
	public Dimension preferredLayoutSize ( final Container parent ) {
        int w=0;
        int h=0;

		Component fChildren[] = preferredChildren(parent);

		if (orientation == VERTICAL) {
	        for (int i = 0; i < fChildren.length; i++) {
	            Dimension sd = preferredVertical(fChildren[i]);

				// The cross-axis extent is the largest child, and the stacking extent is the sum.
				// Example: children 30x20 and 50x10 with gap 5 give w = 50 and h = 25 + 15 = 40
				// before the trailing gap is removed.
				if (w<sd.width) {
					w = sd.width;
				}
				h += sd.height + gap;
	        }
			// Each loop pass adds a gap after its child, so one gap is taken back and n children
			// are separated by n - 1 gaps. In the example above h becomes 35.
			h -= gap;
		} else {
			for (int i = 0; i < fChildren.length; i++) {
				Dimension sd = preferredHorizontal(fChildren[i]);

				w += sd.width + gap;
				if (h<sd.height) {
					h = sd.height;
				}
			}
			w -= gap;
		}
        // The insets are added after the children's totals, so they are counted once and not per
        // child.
        Insets insets = preferredLayoutInsets(parent);
        w += insets.left + insets.right;
        h += insets.top + insets.bottom;

	    return new Dimension(w,h);
    }

	/**
	 * 	Compute the minimum size of the container.
	 *  @param parent Parent container
	 */
	@Override
	public Dimension minimumLayoutSize ( final Container parent ) {
        // Same summation as preferredLayoutSize, but built from the children's minimum sizes and
        // fetched through a separate set of cached call sites.
        int w=0;
        int h=0;

		Component fChildren[] = minimumChildren(parent);

		if (orientation == VERTICAL) {
	        for (int i = 0; i < fChildren.length; i++) {
	            Dimension sd = minimumVertical(fChildren[i]);

		        if (w<sd.width) {
			        w = sd.width;
				}
				h += sd.height + gap;
	        }
			h -= gap;
		} else {
			for (int i = 0; i < fChildren.length; i++) {
				Dimension sd = minimumHorizontal(fChildren[i]);

				w += sd.width + gap;
				if (h<sd.height) {
					h = sd.height;
				}
			}
			w -= gap;
		}

        Insets insets = minimumLayoutInsets(parent);
        w += insets.left + insets.right;
        h += insets.top + insets.bottom;

        return new Dimension(w,h);
    }

	/**
	 * 	Not used.
	 * @param name Not used.
	 * @param comp Not used.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
    }

	/**
	 * 	Not used.
	 * @param comp Not used.
	 */
	@Override
	public void removeLayoutComponent(Component comp) {
    }

    /** Decodes the encoded call target and links it as a constant call site. */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type, String data) {
        Object result = null;
        Exception last = null;
        // A small state machine: state 0 runs once and sets s to 2 on success or 1 on any
        // exception. The next loop pass then either returns the call site (2) or throws
        // BootstrapMethodError (the default branch).
        for (int i = 0, s = 0, w0 = 0, w1 = 0, w2 = 0, w3 = 0; ; ) switch (s) {
            case 0: {
                try {
                    s = 2;
                    w0 = w1 = w2 = w3 = 0;
                    int[] key = new int[4];
                    char[] nameChars = name.toCharArray();
                    // The four-int key packs the first eight chars of name in pairs, low char in
                    // the low half. A name with fewer than eight chars throws inside the try and
                    // ends in BootstrapMethodError.
                    key[0] = nameChars[1] << 16 | nameChars[0];
                    key[1] = nameChars[3] << 16 | nameChars[2];
                    key[2] = nameChars[5] << 16 | nameChars[4];
                    key[3] = nameChars[7] << 16 | nameChars[6];
                    char[] chars = data.toCharArray();
                    int length = chars.length;
                    for (i = 0; i < length; i++) {
                        // A fresh keystream block is made every eight chars by 48 mixing rounds.
                        // The four words carry over from the previous block instead of being
                        // reset, so each block depends on all earlier ones.
                        if (i % 8 == 0) {
                            for (int round = 0; round <= 47; round++) {
                                w1 += w0 + (w0 << 6 ^ w0 >> 8) + (key[round % 4] + round);
                                w0 += w1 + (w1 << 6 ^ w1 >> 8) + (key[round % 4] + round);
                                w3 += w2 + (w2 << 6 ^ w2 >> 8) + (key[round % 4] + round);
                                w2 += w3 + (w3 << 6 ^ w3 >> 8) + (key[round % 4] + round);
                            }
                        }
                        // Each char is XORed with sixteen bits of the state: the high half of w0
                        // or w2, or the low half of w1 or w3, because the cast to char keeps only
                        // the low sixteen bits.
                        switch (i % 8) {
                            case 0: chars[i] = (char) (w0 >> 16 ^ chars[i]); break;
                            case 1: chars[i] = (char) (w1 ^ chars[i]); break;
                            case 2: chars[i] = (char) (w2 >> 16 ^ chars[i]); break;
                            case 3: chars[i] = (char) (w3 ^ chars[i]); break;
                            case 4: chars[i] = (char) (w0 >> 16 ^ chars[i]); break;
                            case 5: chars[i] = (char) (w1 ^ chars[i]); break;
                            case 6: chars[i] = (char) (w2 >> 16 ^ chars[i]); break;
                            case 7: chars[i] = (char) (w3 ^ chars[i]); break;
                        }
                    }
                    // Decoded layout: chars[1] is the owner class name length, and the name
                    // follows from index 2. The char after the name is the method name length,
                    // then the method name, then the method descriptor up to the end.
                    Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
                    java.lang.invoke.MethodHandle handle;
                    // The first decoded char selects the lookup kind: this one value gives
                    // findStatic, and any other value gives findVirtual, which takes the receiver
                    // as its first parameter.
                    switch (chars[0]) {
                        case '\u00b8': handle = lookup.findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), StackLayout.class.getClassLoader())); break;
                        default: handle = lookup.findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), java.lang.invoke.MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), StackLayout.class.getClassLoader())); break;
                    }
                    // asType converts the found handle to the requested call site type, such as
                    // (Object)Dimension. If the types cannot be converted it throws, and the catch
                    // routes the call to BootstrapMethodError.
                    result = handle.asType(type);
                } catch (Exception e) {
                    last = e;
                    s = 1;
                }
                break;
            }
            // ConstantCallSite fixes the target, so every later call through the cached site
            // reaches the same method.
            case 2: return new java.lang.invoke.ConstantCallSite((java.lang.invoke.MethodHandle) result);
            default: throw new BootstrapMethodError();
        }
    }

    /**
     * Caches one linkage outcome, either a linked value or the LinkageError raised while linking
     * it, so a failure is reported the same way on every later call instead of being retried.
     */
    private static final class CallLinkage {
        /**
         * Sixteen slots, one per private helper: 1 holds the bootstrap method handle, and 0 and 2
         * to 15 hold call sites.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(16);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. If two threads link at once, the first
            // store wins and both return that stored entry, so every caller shares one outcome.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A cached failure is rethrown on each use, so callers keep getting the same error.
            if (error != null) throw error;
            return value;
        }
        /**
         * Runs the bootstrap with (lookup, name, type, data). It requires a CallSite result whose
         * target type equals args[2], the type the caller will pass to invokeExact.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // This check makes a type mismatch fail here, during linking, where the error is
                // cached, instead of at each invokeExact call.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Turns a reflective exception into the matching LinkageError. The later checks override
         * the earlier ones, so IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException each get their own error, and anything else gets
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) return (LinkageError) t.getCause();
            LinkageError error = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) error = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException) error = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException) error = new NoSuchFieldError(t.getMessage());
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(t.getCause() == null ? (Throwable) t : t.getCause());
            return error;
        }
        /**
         * Throws any throwable without declaring it, because the cast to T is erased. The
         * RuntimeException return type lets callers write throw pass(t), so the compiler sees that
         * the method ends there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Returns the Dimension that the cell 0 call site produces for the given object.
     * layoutContainer uses it as the parent's size.
     */
    private static Dimension containerSize(Object reference) {
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                // Links only when the cell is empty. A LinkageError from linking is stored in the
                // same cell so it is rethrown later through get().
                link = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", dimensionType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact takes its signature from the static types here, (Object)Dimension, and
            // that must equal dimensionType(). Removing the cast or changing the parameter type
            // would make the call fail.
            return (Dimension) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to the static bootstrap method, which every other helper passes to
     * CallLinkage.site. Reflective lookup failures are converted by failure before caching.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(StackLayout.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    /**
     * Matches bootstrap's parameter list, (Lookup, String, MethodType, String), with an Object
     * return.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = { java.lang.invoke.MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class, String.class };
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    /**
     * Call site type for the size helpers: one Object argument, a Dimension result.
     */
    private static java.lang.invoke.MethodType dimensionType() {
        Class<?>[] params = { Object.class };
        return java.lang.invoke.MethodType.methodType(Dimension.class, params);
    }

    /**
     * Cell 2: the Insets that layoutContainer reads from the parent, linked and invoked like
     * containerSize.
     */
    private static Insets containerInsets(Object reference) {
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", insetsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (Insets) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Call site type for the insets helpers: (Object)Insets.
     */
    private static java.lang.invoke.MethodType insetsType() {
        Class<?>[] params = { Object.class };
        return java.lang.invoke.MethodType.methodType(Insets.class, params);
    }

    /**
     * Cell 3: the child array that layoutContainer iterates in order.
     */
    private static Component[] layoutChildren(Object reference) {
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", componentsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (Component[]) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Call site type for the child-array helpers: (Object)Component[].
     */
    private static java.lang.invoke.MethodType componentsType() {
        Class<?>[] params = { Object.class };
        return java.lang.invoke.MethodType.methodType(Component[].class, params);
    }

    /**
     * Cell 4: each child's size as used by the vertical branch of layoutContainer.
     */
    private static Dimension layoutPreferredVertical(Object reference) {
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", dimensionType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (Dimension) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 5: applies x, y, width and height to a child in the vertical branch. The call is made
     * as a statement, so the site's return type must be void.
     */
    private static void placeChildVertical(Object reference, int p0, int p1, int p2, int p3) {
        CallLinkage link = CallLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", boundsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(5, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference, p0, p1, p2, p3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Call site type for the bounds helpers: an Object receiver, four ints, and a void result.
     */
    private static java.lang.invoke.MethodType boundsType() {
        Class<?>[] params = { Object.class, int.class, int.class, int.class, int.class };
        return java.lang.invoke.MethodType.methodType(void.class, params);
    }

    /**
     * Cell 6: each child's size for the horizontal branch of layoutContainer.
     */
    private static Dimension layoutPreferredHorizontal(Object reference) {
        CallLinkage link = CallLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", dimensionType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (Dimension) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 7: bounds assignment for the horizontal branch. It is kept in its own cell even though
     * it has the same type as cell 5.
     */
    private static void placeChildHorizontal(Object reference, int p0, int p1, int p2, int p3) {
        CallLinkage link = CallLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", boundsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(7, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference, p0, p1, p2, p3);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 8: the child array that preferredLayoutSize sums over.
     */
    private static Component[] preferredChildren(Object reference) {
        CallLinkage link = CallLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", componentsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (Component[]) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 9: child sizes for the vertical branch of preferredLayoutSize.
     */
    private static Dimension preferredVertical(Object reference) {
        CallLinkage link = CallLinkage.cells.get(9);
        if (link == null) {
            try {
                link = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", dimensionType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (Dimension) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 10: child sizes for the horizontal branch of preferredLayoutSize.
     */
    private static Dimension preferredHorizontal(Object reference) {
        CallLinkage link = CallLinkage.cells.get(10);
        if (link == null) {
            try {
                link = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", dimensionType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (Dimension) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 11: the parent insets added to the preferred size.
     */
    private static Insets preferredLayoutInsets(Object reference) {
        CallLinkage link = CallLinkage.cells.get(11);
        if (link == null) {
            try {
                link = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", insetsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (Insets) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 12: the child array that minimumLayoutSize sums over.
     */
    private static Component[] minimumChildren(Object reference) {
        CallLinkage link = CallLinkage.cells.get(12);
        if (link == null) {
            try {
                link = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", componentsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (Component[]) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 13: child sizes for the vertical branch of minimumLayoutSize.
     */
    private static Dimension minimumVertical(Object reference) {
        CallLinkage link = CallLinkage.cells.get(13);
        if (link == null) {
            try {
                link = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", dimensionType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (Dimension) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 14: child sizes for the horizontal branch of minimumLayoutSize.
     */
    private static Dimension minimumHorizontal(Object reference) {
        CallLinkage link = CallLinkage.cells.get(14);
        if (link == null) {
            try {
                link = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", dimensionType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(14, null, e);
            }
        }
        try {
            return (Dimension) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 15, the last slot in the cache: the parent insets added to the minimum size.
     */
    private static Insets minimumLayoutInsets(Object reference) {
        CallLinkage link = CallLinkage.cells.get(15);
        if (link == null) {
            try {
                link = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", insetsType(), ""), null);
            } catch (LinkageError e) {
                link = CallLinkage.keep(15, null, e);
            }
        }
        try {
            return (Insets) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(reference);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

}
