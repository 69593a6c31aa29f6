/*
 * Keeps an in-memory tree of nodes mirroring a directory and its descendants, and on each update
 * compares that tree with a fresh, sorted disk listing to fire created, changed and deleted events
 * at registered listeners. rescan rebuilds the root's children without events, while update runs
 * reconcile between onStart and onStop. Most per-node and per-file operations go through small
 * static helpers, each of which links a call site through bootstrap on first use, caches it in its
 * own CallSiteCache cell, and then invokes it with an exact type. Listing, filtering and sorting
 * all go through listFiles, whose ordering the merge in reconcile depends on.
 */
package org.melrotia;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.a.a.filecheck.Empties;
import org.a.a.filecheck.IOCase;
import org.valvovik.sort.SortOrder;

/**
 * Holds the root node, the optional filter, a comparator chosen from the case sensitivity, and the
 * listener list; update and rescan are the entry points that touch the disk.
 */
public class DirectoryTree implements Serializable {

  /**
   * Copy-on-write list, so update and the notify methods iterate a snapshot and need no lock.
   * Duplicates are allowed here, and removeListener strips every copy.
   */
  private final List<TreeListener> listeners = new CopyOnWriteArrayList<TreeListener>();
  /**
   * Node for the watched directory; the constructor rejects a null node or one for which treeFile
   * yields null. Its children are replaced by rescan and reconcile.
   */
  private final TreeNode root;
  /**
   * Optional; when null, listFiles takes every entry through listAll instead of listFiltered.
   */
  private final FileFilter filter;
  /**
   * Fixed at construction from the case sensitivity; it orders every listing and decides in
   * reconcile whether an old child and a disk entry are the same.
   */
  private final Comparator<File> comparator;

  /**
   * The convenience constructors funnel through the File overloads down to the protected TreeNode
   * constructor, passing null for an omitted filter or sensitivity.
   */
  public DirectoryTree(String fileName) {
    this(new File(fileName));
  }

  public DirectoryTree(String fileName, FileFilter filter) {
    this(new File(fileName), filter);
  }

  public DirectoryTree(String fileName, FileFilter filter, IOCase sensitivity) {
    this(new File(fileName), filter, sensitivity);
  }

  public DirectoryTree(File directory) {
    this(directory, (FileFilter) null);
  }

  public DirectoryTree(File directory, FileFilter filter) {
    this(directory, filter, (IOCase) null);
  }

  /**
   * Wraps the directory in a fresh TreeNode before any validation takes place.
   */
  public DirectoryTree(File directory, FileFilter filter, IOCase sensitivity) {
    this(new TreeNode(directory), filter, sensitivity);
  }

  /**
   * Subclasses may supply their own root node; both checks run before any field is set.
   */
  protected DirectoryTree(TreeNode rootNode, FileFilter filter, IOCase sensitivity) {
    if (rootNode == null)
      throw new IllegalArgumentException(ExceptionMessages.get(""));
    // A node whose cell-0 lookup gives null is refused with the same exception type as a null
    // node.
    if (treeFile(rootNode) == null)
      throw new IllegalArgumentException(ExceptionMessages.get(""));
    this.root = rootNode;
    this.filter = filter;
    // Null and IOCase.SYSTEM both map to SortOrder.DEFAULT, INSENSITIVE to CASE_INSENSITIVE, and
    // any other value to CASE_SENSITIVE; equals is called on the argument, so the null test has to
    // come first.
    if (sensitivity == null || sensitivity.equals(IOCase.SYSTEM))
      comparator = SortOrder.DEFAULT;
    else if (sensitivity.equals(IOCase.INSENSITIVE))
      comparator = SortOrder.CASE_INSENSITIVE;
    else
      comparator = SortOrder.CASE_SENSITIVE;
  }

  /**
   * Reads the File through the cell-2 call site rather than a stored field, so it reflects
   * whatever that linked method returns for the root node.
   */
  public File getRoot() {
    return rootFile(root);
  }

  public FileFilter getFilter() {
    return filter;
  }

  /**
   * Null is ignored; adding the same listener twice makes it receive every event twice.
   */
  public void addListener(TreeListener listener) {
    if (listener != null)
      listeners.add(listener);
  }

  /**
   * CopyOnWriteArrayList.remove drops one occurrence per call, so the loop repeats until it
   * returns false to clear every duplicate left by addListener.
   */
  public void removeListener(TreeListener listener) {
    if (listener != null)
      while(listeners.remove(listener))
        ;
  }

  /**
   * Returns the live list itself, not a copy; its iterators are snapshots and never throw
   * ConcurrentModificationException.
   */
  public Iterable<TreeListener> getListeners() {
    return listeners;
  }

  /**
   * Rebuilds the root's children from disk without notifying listeners, replacing whatever tree an
   * earlier rescan or update left behind.
   */
  public void rescan() {
    // The boolean returned by sameRoot is discarded.
    sameRoot(root, currentFile(root));
    // listFiles never returns null, so the loop below needs no null check, and children arrive in
    // comparator order, matching what reconcile later expects.
    File[] children = listFiles(rootDir(root));
    // Shares TreeNode.EMPTY for a zero-length listing instead of allocating a new array.
    TreeNode[] list = children.length > 0 ? new TreeNode[children.length] : TreeNode.EMPTY;
    for (int i = 0; i < children.length; i++)
      list[i] = buildNode(root, children[i]);
    // Installed only after every subtree is built, so an exception in buildNode leaves the
    // previous children in place.
    setRootChildren(root, list);
  }

  public void onChanged() {
  }

  /**
   * One observation pass: listeners get onStart, then events for every difference found, then
   * onStop; onStop runs only if nothing in between throws.
   */
  public void update() {
    for (TreeListener listener : listeners)
      listener.onStart(this);
    // The root's File is fetched afresh through cell 7 on every pass and then tested with cell 8.
    File current = rootFileNow(root);
    // If the root is a directory, its stored children are merged with the current listing;
    // otherwise, when rootGone holds, the old children are merged against Empties.FILES instead of
    // a disk listing; when neither holds, only the bracketing events fire.
    if (fileIsDirectory(current))
      reconcile(root, rootChildren(root), listFiles(current));
    else if (rootGone(root))
      reconcile(root, rootStaleChildren(root), Empties.FILES);
    // Takes a new snapshot of the listener list, so a listener added during the pass can get
    // onStop without having had onStart.
    for (TreeListener listener : listeners)
      listener.onStop(this);
  }

  // Walks the sorted old children and the sorted files on disk side by side, firing create, change and delete events.
  private void reconcile(TreeNode tree, TreeNode[] children, File[] files) {
    // position indexes the next unmatched disk entry and the next slot of result; both arrays must
    // be in comparator order for this single forward sweep to pair them. Example: old children a
    // and c against disk a, b, d: a matches a (change check, recurse, slot 0); for c, b sorts
    // before it and is built as new in slot 1, then c differs from d and is deleted; the tail loop
    // adds d in slot 2, giving a, b, d.
    int position = 0;
    // result has exactly one slot per disk entry, and every advance of position fills one slot, so
    // no slot stays null when the method ends.
    TreeNode[] result = files.length > 0 ? new TreeNode[files.length] : TreeNode.EMPTY;
    for (TreeNode child : children) {
      // Disk entries sorting before the current old child cannot match it or any later child, so
      // each is built and announced as created.
      while (position < files.length) {
        // Ordering here uses the cell-12 lookup of the child, while the equality test below uses
        // cell 13.
        if (comparator.compare(nodeFile(child), files[position]) > 0) {
          result[position] = buildNode(tree, files[position]);
          notifyCreated(result[position]);
          ++position;
          continue;
        }
        break;
      }
      // A child that compares equal to the next disk entry is kept and its node object reused in
      // result; otherwise no remaining disk entry can match it and it is treated as removed.
      if (position < files.length && comparator.compare(nodeFileMatch(child), files[position]) == 0) {
        // Fires a change event only if the cell-24 test reports a difference, then descends into
        // the child's own listing before the slot is filled.
        notifyModified(child, files[position]);
        reconcile(child, nodeChildren(child), listFiles(files[position]));
        result[position] = child;
        ++position;
      } else {
        // Descendants are handled first by merging the child's stale children against
        // Empties.FILES, so their deletion events come before the parent's.
        reconcile(child, staleChildren(child), Empties.FILES);
        notifyDeleted(child);
      }
    }
    // Disk entries after the last old child have no counterpart and are all new.
    while (position < files.length) {
      result[position] = buildNode(tree, files[position]);
      notifyCreated(result[position]);
      ++position;
    }
    // Replaces the node's children in one call once the sweep is complete; an exception partway
    // leaves the earlier children array in place, though some events may already have fired.
    setNodeChildren(tree, result);
  }

  /**
   * Builds a whole subtree depth-first: the node is created, given its file, then filled with a
   * child node for each entry listFiles returns, recursing into each. No listener is notified
   * here; callers announce the subtree afterwards.
   */
  private TreeNode buildNode(TreeNode parent, File base) {
    TreeNode node = newNode(parent, base);
    attachFile(node, base);
    File[] children = listFiles(base);
    TreeNode[] childNodes = children.length > 0 ? new TreeNode[children.length] : TreeNode.EMPTY;
    for (int i = 0; i < children.length; i++)
      childNodes[i] = buildNode(node, children[i]);
    // Children are attached only after all are built, through cell 19 rather than the cell-16
    // setter that reconcile uses.
    setNewChildren(node, childNodes);
    return node;
  }

  /**
   * Announces the node to every listener, then recurses into its children, so creation events run
   * top-down with a parent before its contents; the directory test picks between the two callback
   * kinds.
   */
  private void notifyCreated(TreeNode update) {
    for (TreeListener listener : listeners)
      if (nodeIsDirectory(update))
        listener.onDirectoryCreated(directoryFile(update));
      else
        listener.onFileCreated(plainFile(update));
    // Reads back the children buildNode attached, so the whole new subtree is reported.
    TreeNode[] children = childrenOf(update);
    for (TreeNode child : children)
      notifyCreated(child);
  }

  /**
   * Reports the disk File, not the node's stored one, and stays silent when the cell-24 test
   * returns false; the listener loop sits inside that test, so the test runs once per node.
   */
  private void notifyModified(TreeNode node, File current) {
    if (changed(node, current))
      for (TreeListener listener : listeners)
        if (isDirNode(node))
          listener.onDirectoryChanged(current);
        else
          listener.onFileChanged(current);
  }

  /**
   * Only the node itself is reported; reconcile has already emitted its descendants' deletions
   * before calling this.
   */
  private void notifyDeleted(TreeNode node) {
    for (TreeListener listener : listeners)
      if (wasDirectory(node))
        listener.onDirectoryDeleted(removedDirectory(node));
      else
        listener.onFileDeleted(removedFile(node));
  }

  /**
   * Single source of listings for rescan, buildNode and reconcile; returns Empties.FILES when the
   * target fails the listability test or the listing call yields null, so callers never see null.
   */
  private File[] listFiles(File directory) {
    File[] files = null;
    if (isListable(directory))
      files = filter == null ? listAll(directory) : listFiltered(directory, filter);
    if (files == null)
      files = Empties.FILES;
    // Sorting gives every listing the comparator order that reconcile's forward merge depends on;
    // arrays of zero or one entry are already ordered and skip the call.
    if (comparator != null && files.length > 1)
      sortWith(files, comparator);
    return files;
  }

  @Override
  public String toString() {
    // Assembles the description piece by piece through the append helpers: class name, a header
    // text, the root path, a quote, an optional filter part, a separator, the listener count and a
    // closing text.
    StringBuilder sb = new StringBuilder();
    appendClassName(sb, className(getClass()));
    appendHeader(sb, ExceptionMessages.get(""));
    appendPath(sb, pathOf(getRoot()));
    appendChar(sb, '\'');
    // The filter part appears only when a filter was supplied.
    if (filter != null) {
      appendLabel(sb, ExceptionMessages.get(""));
      appendFilter(sb, filter.toString());
    }
    appendSeparator(sb, ExceptionMessages.get(""));
    // Counts registrations, so a listener added twice counts twice.
    appendCount(sb, listeners.size());
    appendClose(sb, ExceptionMessages.get(""));
    return buildString(sb);
  }

// Links an invokedynamic call site to the method whose owner, name and descriptor are encoded in info.
private static Object bootstrap(final Lookup caller, final String name, final MethodType type, final String info) {
  // The loop body runs once: stage is set to 2 before any work, so an exception caught below ends
  // the loop instead of retrying, and control falls through to the BootstrapMethodError.
  int stage = 0; MethodHandle result = null; Exception cause = null;
  while (stage == 0) {
    try {
      stage = 2;
      // kr holds four key words and st the running keystream state, which starts at zero and
      // carries over from block to block.
      final int[] kr = new int[4], st = new int[4];
      final char[] ch = name.toCharArray();
      // Each key word packs two chars of name, the higher-indexed char in the upper 16 bits, so
      // name needs at least eight chars; a shorter one throws inside the try and ends in
      // BootstrapMethodError.
      kr[0] = ch[1] << 16 | ch[0];
      kr[1] = ch[3] << 16 | ch[2];
      kr[2] = ch[5] << 16 | ch[4];
      kr[3] = ch[7] << 16 | ch[6];
      // Decodes info in place: at the start of every block of eight chars the state is advanced,
      // then each char is XORed with a 16-bit slice of it.
      final char[] data = info.toCharArray();
      for (int i = 0, length = data.length; i < length; i++) {
        if (i % 8 == 0) {
          // 48 rounds mix the state words in pairs with shifts, XOR and addition, adding key word
          // round % 4 plus the round number; the int additions wrap on overflow.
          for (int round = 0; round <= 47; round++) {
            st[1] += st[0] + (st[0] << 6 ^ st[0] >> 8) + (kr[round % 4] + round);
            st[0] += st[1] + (st[1] << 6 ^ st[1] >> 8) + (kr[round % 4] + round);
            st[3] += st[2] + (st[2] << 6 ^ st[2] >> 8) + (kr[round % 4] + round);
            st[2] += st[3] + (st[3] << 6 ^ st[3] >> 8) + (kr[round % 4] + round);
          }
        }
        // Even positions take the upper 16 bits of st[0] or st[2]; odd positions take st[1] or
        // st[3], and the compound XOR into a char keeps only their low 16 bits. Positions 4 to 7
        // reuse the slices of 0 to 3.
        switch (i % 8) {
          case 0: data[i] ^= st[0] >> 16; break;
          case 1: data[i] ^= st[1]; break;
          case 2: data[i] ^= st[2] >> 16; break;
          case 3: data[i] ^= st[3]; break;
          case 4: data[i] ^= st[0] >> 16; break;
          case 5: data[i] ^= st[1]; break;
          case 6: data[i] ^= st[2] >> 16; break;
          case 7: data[i] ^= st[3]; break;
        }
      }
      // Decoded layout: data[0] selects the lookup kind, data[1] is the owner class name length L,
      // and that name occupies data[2] through data[L+1].
      final Class<?> owner = Class.forName(new String(data, 2, data[1]));
      // The marker char picks findStatic; every other value picks findVirtual.
      switch (data[0]) {
        case '\u00B8': 
          // data[L+2] holds the method name length M and the name starts at L+3; everything from
          // L+M+3 to the end is a method descriptor, resolved with this class's loader. For L=5
          // and M=3: owner at 2 to 6, length at 7, name at 8 to 10, descriptor from 11.
          result = caller.findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
            MethodType.fromMethodDescriptorString(new String(
              data, data[1] + data[data[1] + 2] + 3,
                data.length - (data[1] + data[data[1] + 2] + 3)
              ),
              DirectoryTree.class.getClassLoader()
            )
          );
          break;
        // Same layout as the static case; for findVirtual the receiver becomes the handle's first
        // parameter.
        default: 
          result = caller.findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
            MethodType.fromMethodDescriptorString(new String(
              data, data[1] + data[data[1] + 2] + 3,
                data.length - (data[1] + data[data[1] + 2] + 3)
              ),
              DirectoryTree.class.getClassLoader()
            )
          );
      }
      // Adapts the found handle to the requested call-site type, inserting reference casts such as
      // Object to the real receiver type; an incompatible type throws here and is caught below.
      result = result.asType(type);
    } catch (final Exception ex) {
      cause = ex; continue;
    }
    // A ConstantCallSite fixes its target permanently, so each cached site always calls the same
    // method.
    return new ConstantCallSite(result);
  }
  final Exception exception = cause;
  // Reached only after an exception in the try block.
  throw new BootstrapMethodError();
}

// Lazily linked call sites, one cell per site; a link failure is kept and rethrown on every use.
private static final class CallSiteCache {
  /**
   * One cell for each of the 45 indices 0 to 44 that the helpers below use; a cell stays null
   * until its site is first linked or fails.
   */
  static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(45);
  /**
   * value is read only when error is null.
   */
  final Object value; final LinkageError error;
  CallSiteCache(final Object value, final LinkageError error) {
    this.value = value; this.error = error;
  }
  static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
    // compareAndSet from null means the first thread to finish wins; a losing thread's result is
    // dropped and it returns the winner's cell, so every caller sees one outcome per index.
    cells.compareAndSet(index, null, new CallSiteCache(value, error));
    return cells.get(index);
  }
  /**
   * A stored failure is rethrown on each use, so a site that failed to link is never retried.
   */
  Object get() {
    if (error != null)
      throw error;
    return value;
  }
  /**
   * args are the lookup, name, call-site MethodType and info string passed to bootstrap; the
   * result must be a CallSite whose target type equals args[2] exactly, or linking fails.
   */
  static Object link(final MethodHandle bootstrap, final Object... args) {
    try {
      final Object result = bootstrap.invokeWithArguments(args);
      if (!(result instanceof CallSite))
        throw new ClassCastException();
      if (!((CallSite) result).getTarget().type().equals(args[2]))
        throw new WrongMethodTypeException();
      return result;
    } catch (final Error e) {
      throw e;
    } catch (final Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }
  static Object constant(final MethodHandle bootstrap, final Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class)
        throw new BootstrapMethodError();
      return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (final Error e) {
      throw e;
    } catch (final Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }
  /**
   * Turns a reflective lookup failure into a LinkageError: a LinkageError cause is returned as is;
   * otherwise access, missing-method and missing-field failures map to their Error counterparts,
   * and anything else becomes IncompatibleClassChangeError.
   */
  static LinkageError failure(final ReflectiveOperationException exception) {
    if (exception.getCause() instanceof LinkageError)
      return (LinkageError) exception.getCause();
    LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
    if (exception instanceof IllegalAccessException)
      result = new IllegalAccessError(exception.getMessage());
    if (exception instanceof NoSuchMethodException)
      result = new NoSuchMethodError(exception.getMessage());
    if (exception instanceof NoSuchFieldException)
      result = new NoSuchFieldError(exception.getMessage());
    // The new error's cause is the original cause when present, else the exception itself.
    result.initCause(exception.getCause() == null ? exception : exception.getCause());
    return result;
  }
  /**
   * Rethrows any throwable unchanged and unchecked: the cast to T is erased, so checked exceptions
   * escape without wrapping. The RuntimeException return type only lets callers write throw in
   * front of the call.
   */
  static <T extends Throwable> RuntimeException pass(final Throwable value) throws T {
    throw (T) value;
  }
}

  /**
   * Pattern shared by every helper below: read its cell; if empty, link a call site through
   * bootstrap with a fixed MethodType and cache it, or cache the LinkageError; then invoke the
   * site's target with invokeExact. Cell 0, type (Object)File; the constructor uses it to validate
   * the root node.
   */
  private static File treeFile(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(0);
    if (ref == null) {
      try {
        // Linking happens outside any lock, so two threads may both link; keep makes one result
        // win.
        ref = CallSiteCache.keep(0, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's static type to equal the linked type exactly, here an Object
      // argument and a File result, hence the Object parameter and the cast; changing either
      // throws WrongMethodTypeException.
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      // Any failure of the target, checked or not, propagates to the caller unwrapped.
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 1 holds the handle for the bootstrap step itself, found as a static method of this class
   * with the signature from bootstrapMethodType; every other helper calls this inside its try, so
   * a failure cached here is cached in their cells too.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache ref = CallSiteCache.cells.get(1);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DirectoryTree.class, "", DirectoryTree.bootstrapMethodType()), null);
      } catch (final ReflectiveOperationException exception) {
        // Reflective failures are converted so that only LinkageErrors are stored.
        ref = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(1, null, error);
      }
    }
    return (MethodHandle) ref.get();
  }

  /**
   * Matches bootstrap's parameter list: Lookup, String, MethodType and String, returning Object.
   */
  private static MethodType bootstrapMethodType() {
    return MethodType.methodType(Object.class, Lookup.class, String.class, MethodType.class, String.class);
  }

  /**
   * Shape shared by the cells whose helpers take one node or file and return a File.
   */
  private static MethodType objectToFileType() {
    return MethodType.methodType(File.class, Object.class);
  }

  /**
   * Cell 2, (Object)File; backs getRoot.
   */
  private static File rootFile(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(2);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(2, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 3, (Object,Object)boolean; rescan calls it with the root node and the cell-4 File.
   */
  private static boolean sameRoot(Object target, Object root) {
    CallSiteCache ref = CallSiteCache.cells.get(3);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(3, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectPairToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target, root);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Shape for the two-argument boolean tests in cells 3, 18 and 24.
   */
  private static MethodType objectPairToBooleanType() {
    return MethodType.methodType(boolean.class, Object.class, Object.class);
  }

  /**
   * Cell 4, (Object)File; used only by rescan.
   */
  private static File currentFile(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(4);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(4, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(4, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 5, (Object)File; gives rescan the File to list for the root.
   */
  private static File rootDir(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(5);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(5, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(5, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 6, (Object,TreeNode[])void; installs rescan's rebuilt children on the root.
   */
  private static void setRootChildren(Object target, TreeNode[] children) {
    CallSiteCache ref = CallSiteCache.cells.get(6);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(6, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectNodesToVoidType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(6, null, error);
      }
    }
    try {
      ((CallSite) ref.get()).getTarget().invokeExact(target, children);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Setter shape shared by cells 6, 16 and 19.
   */
  private static MethodType objectNodesToVoidType() {
    return MethodType.methodType(void.class, Object.class, TreeNode[].class);
  }

  /**
   * Cell 7, (Object)File; update reads the root's File through it on every pass.
   */
  private static File rootFileNow(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(7);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(7, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(7, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 8, (Object)boolean; update applies it to the File from cell 7.
   */
  private static boolean fileIsDirectory(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(8);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(8, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(8, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Shape for the single-argument tests in cells 8, 10, 20, 25, 26 and 29.
   */
  private static MethodType objectToBooleanType() {
    return MethodType.methodType(boolean.class, Object.class);
  }

  /**
   * Cell 9, (Object)TreeNode[]; supplies the root's old children when update merges against a disk
   * listing.
   */
  private static TreeNode[] rootChildren(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(9);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(9, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToNodesType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(9, null, error);
      }
    }
    try {
      return (TreeNode[]) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Shape for cells 9, 11, 14, 15 and 23, which all return a node array.
   */
  private static MethodType objectToNodesType() {
    return MethodType.methodType(TreeNode[].class, Object.class);
  }

  /**
   * Cell 10, (Object)boolean; consulted by update only when cell 8 returned false.
   */
  private static boolean rootGone(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(10);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(10, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(10, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 11, (Object)TreeNode[]; the root's children that update merges against Empties.FILES.
   */
  private static TreeNode[] rootStaleChildren(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(11);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(11, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToNodesType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(11, null, error);
      }
    }
    try {
      return (TreeNode[]) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 12, (Object)File; the child's File for the ordering test that skips new disk entries in
   * reconcile.
   */
  private static File nodeFile(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(12);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(12, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(12, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 13, (Object)File; the child's File for the equality test that decides keep or delete.
   */
  private static File nodeFileMatch(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(13);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(13, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(13, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 14, (Object)TreeNode[]; a kept child's children, merged with its current listing.
   */
  private static TreeNode[] nodeChildren(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(14);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(14, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToNodesType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(14, null, error);
      }
    }
    try {
      return (TreeNode[]) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 15, (Object)TreeNode[]; a removed child's children, merged against Empties.FILES.
   */
  private static TreeNode[] staleChildren(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(15);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(15, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToNodesType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(15, null, error);
      }
    }
    try {
      return (TreeNode[]) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 16, (Object,TreeNode[])void; reconcile's final store of the merged children.
   */
  private static void setNodeChildren(Object target, TreeNode[] children) {
    CallSiteCache ref = CallSiteCache.cells.get(16);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(16, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectNodesToVoidType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(16, null, error);
      }
    }
    try {
      ((CallSite) ref.get()).getTarget().invokeExact(target, children);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 17, (Object,Object)TreeNode; buildNode's factory, given the parent node and the file.
   */
  private static TreeNode newNode(Object target, Object base) {
    CallSiteCache ref = CallSiteCache.cells.get(17);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(17, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectPairToNodeType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(17, null, error);
      }
    }
    try {
      return (TreeNode) ((CallSite) ref.get()).getTarget().invokeExact(target, base);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Shape for cell 17 only.
   */
  private static MethodType objectPairToNodeType() {
    return MethodType.methodType(TreeNode.class, Object.class, Object.class);
  }

  /**
   * Cell 18, (Object,Object)boolean; buildNode ignores the returned boolean.
   */
  private static boolean attachFile(Object target, Object base) {
    CallSiteCache ref = CallSiteCache.cells.get(18);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(18, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectPairToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(18, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target, base);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 19, (Object,TreeNode[])void; buildNode attaches a new node's children through it.
   */
  private static void setNewChildren(Object target, TreeNode[] children) {
    CallSiteCache ref = CallSiteCache.cells.get(19);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(19, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectNodesToVoidType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(19, null, error);
      }
    }
    try {
      ((CallSite) ref.get()).getTarget().invokeExact(target, children);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 20, (Object)boolean; chooses between the directory and file creation callbacks.
   */
  private static boolean nodeIsDirectory(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(20);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(20, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(20, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cells 21 and 22 both map a new node to the File handed to a creation callback, one for each
   * callback kind.
   */
  private static File directoryFile(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(21);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(21, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(21, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static File plainFile(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(22);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(22, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(22, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 23, (Object)TreeNode[]; lets notifyCreated walk a freshly built subtree.
   */
  private static TreeNode[] childrenOf(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(23);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(23, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToNodesType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(23, null, error);
      }
    }
    try {
      return (TreeNode[]) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 24, (Object,Object)boolean; notifyModified fires only when it returns true for the node
   * and the disk File.
   */
  private static boolean changed(Object target, Object current) {
    CallSiteCache ref = CallSiteCache.cells.get(24);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(24, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectPairToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(24, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target, current);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 25, (Object)boolean; picks the change callback kind.
   */
  private static boolean isDirNode(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(25);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(25, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(25, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 26, (Object)boolean; picks the deletion callback kind, with cells 27 and 28 supplying the
   * File for each kind.
   */
  private static boolean wasDirectory(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(26);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(26, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(26, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static File removedDirectory(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(27);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(27, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(27, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static File removedFile(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(28);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(28, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFileType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(28, null, error);
      }
    }
    try {
      return (File) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 29, (Object)boolean; the gate in listFiles before any listing call.
   */
  private static boolean isListable(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(29);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(29, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToBooleanType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(29, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 30, (Object)File[]; the unfiltered listing, whose null result listFiles replaces.
   */
  private static File[] listAll(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(30);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(30, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectToFilesType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(30, null, error);
      }
    }
    try {
      return (File[]) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static MethodType objectToFilesType() {
    return MethodType.methodType(File[].class, Object.class);
  }

  /**
   * Cell 31, (Object,Object)File[]; the listing with the filter as second argument, whose null
   * result listFiles replaces.
   */
  private static File[] listFiltered(Object target, Object files) {
    CallSiteCache ref = CallSiteCache.cells.get(31);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(31, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.objectPairToFilesType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(31, null, error);
      }
    }
    try {
      return (File[]) ((CallSite) ref.get()).getTarget().invokeExact(target, files);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static MethodType objectPairToFilesType() {
    return MethodType.methodType(File[].class, Object.class, Object.class);
  }

  /**
   * Cell 32 sorts the array in place with the comparator and returns nothing, so listFiles returns
   * the same array it passed in.
   */
  private static void sortWith(Object[] files, Object comparator) {
    CallSiteCache ref = CallSiteCache.cells.get(32);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(32, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.sortType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(32, null, error);
      }
    }
    try {
      ((CallSite) ref.get()).getTarget().invokeExact(files, comparator);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * The Object[] parameter accepts the File[] from listFiles without conversion, since Java arrays
   * are covariant.
   */
  private static MethodType sortType() {
    return MethodType.methodType(void.class, Object[].class, Object.class);
  }

  /**
   * Cells 33, 35, 36, 39, 40, 41 and 43 share this (Object,Object)StringBuilder shape; toString
   * ignores the returned builder and keeps appending to sb.
   */
  private static StringBuilder appendClassName(Object target, Object name) {
    CallSiteCache ref = CallSiteCache.cells.get(33);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(33, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(33, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, name);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static MethodType appendType() {
    return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
  }

  /**
   * Cell 34, (Object)String; applied to getClass() for the first piece of toString.
   */
  private static String className(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(34);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(34, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.toStringType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Shape for cells 34, 37 and 44.
   */
  private static MethodType toStringType() {
    return MethodType.methodType(String.class, Object.class);
  }

  private static StringBuilder appendHeader(Object target, Object text) {
    CallSiteCache ref = CallSiteCache.cells.get(35);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(35, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(35, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, text);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static StringBuilder appendPath(Object target, Object name) {
    CallSiteCache ref = CallSiteCache.cells.get(36);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(36, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(36, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, name);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 37, (Object)String; applied to the root File.
   */
  private static String pathOf(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(37);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(37, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.toStringType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(37, null, error);
      }
    }
    try {
      return (String) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 38 takes a char primitive, so the quote passes through invokeExact unboxed.
   */
  private static StringBuilder appendChar(Object target, char ch) {
    CallSiteCache ref = CallSiteCache.cells.get(38);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(38, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendCharType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(38, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, ch);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static MethodType appendCharType() {
    return MethodType.methodType(StringBuilder.class, Object.class, char.class);
  }

  private static StringBuilder appendLabel(Object target, Object text) {
    CallSiteCache ref = CallSiteCache.cells.get(39);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(39, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(39, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, text);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static StringBuilder appendFilter(Object target, Object text) {
    CallSiteCache ref = CallSiteCache.cells.get(40);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(40, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(40, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, text);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static StringBuilder appendSeparator(Object target, Object text) {
    CallSiteCache ref = CallSiteCache.cells.get(41);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(41, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(41, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, text);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 42 takes an int primitive for the listener count.
   */
  private static StringBuilder appendCount(Object target, int value) {
    CallSiteCache ref = CallSiteCache.cells.get(42);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(42, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendIntType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(42, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, value);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  private static MethodType appendIntType() {
    return MethodType.methodType(StringBuilder.class, Object.class, int.class);
  }

  private static StringBuilder appendClose(Object target, Object text) {
    CallSiteCache ref = CallSiteCache.cells.get(43);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(43, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.appendType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(43, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) ref.get()).getTarget().invokeExact(target, text);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }

  /**
   * Cell 44, (Object)String; produces toString's result from the builder.
   */
  private static String buildString(Object target) {
    CallSiteCache ref = CallSiteCache.cells.get(44);
    if (ref == null) {
      try {
        ref = CallSiteCache.keep(44, CallSiteCache.link(DirectoryTree.bootstrapHandle(), MethodHandles.lookup(), "", DirectoryTree.toStringType(), ""), null);
      } catch (final LinkageError error) {
        ref = CallSiteCache.keep(44, null, error);
      }
    }
    try {
      return (String) ((CallSite) ref.get()).getTarget().invokeExact(target);
    } catch (final Throwable cause) {
      throw CallSiteCache.pass(cause);
    }
  }
}
