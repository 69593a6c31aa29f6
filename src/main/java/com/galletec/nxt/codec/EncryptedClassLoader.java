/*
 * Loads classes and resources from zip archives read through a CipherInputStream and held fully in
 * memory as byte arrays keyed by entry name. The constructor fills the table from its stream,
 * loadArchive merges further streams into the same table, and removeEntry takes a name out.
 * findClass checks its cache of defined classes, then the system loader, then defines a class from
 * the stored bytes. Nearly every library call goes through a static helper that links a call site
 * once through the bootstrap method and keeps it, or its linkage error, in a fixed slot of
 * CallSiteCell.cells shared by all instances.
 */
package com.galletec.nxt.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.CipherInputStream;

public class EncryptedClassLoader extends ClassLoader {
	/**
	 * Read only by loadEntries during construction; later archives arrive through loadArchive
	 * instead.
	 */
	private InputStream source = null;

	/**
	 * Classes this loader has defined, keyed by the requested name, so a repeated findClass
	 * returns the same Class instead of defining it again.
	 */
	private Hashtable<String, Class> classes = new Hashtable();

	/**
	 * Entry bytes shared by the constructor, loadArchive, removeEntry, getResourceAsStream and
	 * findClass; every archive pass writes into this one table.
	 */
	private Hashtable<String, byte[]> entries = new Hashtable();

	/**
	 * One cipher setup per loader, handed to both the constructor pass and every loadArchive call.
	 */
	private FileCipher cipherSetup = new FileCipher();

	/**
	 * The whole stream is consumed here, so read or decryption failures surface from the
	 * constructor, rethrown unchanged by CallSiteCell.pass.
	 */
	public EncryptedClassLoader(InputStream source) {
		// The parent is whatever loader the slot-0 call site returns for this class object; it has
		// to be computed in the super call, before any field exists.
		super(classLoaderOf(EncryptedClassLoader.class));
		this.source = source;
		// Field initializers run after super and before this line, so entries and cipherSetup are
		// ready when loading starts.
		loadEntries();
	}

	private void loadEntries() {
		// Scratch buffer reused for every entry; its size only sets the chunk length, not the
		// stored content.
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(openDecrypted(cipherSetup, source));

		// The walk ends when the slot-4 call site returns a null entry.
		ZipEntry zipEntry = firstEntry(zis);
		while (zipEntry != null) {
			// Entries the slot-5 test reports as directories get no table slot.
			if (!isDirectory(zipEntry)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int len;
				// Copying stops only when the result is -1 or lower; a result of 0 loops again.
				while ((len = read(zis, buffer)) > -1) {
					write(bos, buffer, 0, len);
				}

				// Stores one fresh byte array per file entry under the name returned by the slot-9
				// call site.
				putEntry(entries, entryName(zipEntry), (byte[]) toBytes(bos));
			}

			zipEntry = nextEntry(zis);
		}
	}

	/**
	 * Same pass as loadEntries over a caller's stream, using its own slots 11 to 19 and merging
	 * into the same table, so it can run any number of times after construction.
	 */
	public void loadArchive(InputStream archiveInput) {
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(openArchiveDecrypted(cipherSetup, archiveInput));

		ZipEntry zipEntry = firstArchiveEntry(zis);
		while (zipEntry != null) {
			if (!isArchiveDirectory(zipEntry)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				int len;
				while ((len = readArchive(zis, buffer)) > -1) {
					writeArchive(bos, buffer, 0, len);
				}

				putArchiveEntry(entries, archiveEntryName(zipEntry), (byte[]) toArchiveBytes(bos));
			}

			zipEntry = nextArchiveEntry(zis);
		}
	}

	/**
	 * Only the byte table changes; a class already defined from that name stays in the classes
	 * cache and findClass still returns it.
	 */
	public void removeEntry(String oldClassName) {
		dropEntry(entries, oldClassName);
	}

	/**
	 * Goes straight to findClass, skipping the parent-first delegation and locking that
	 * ClassLoader.loadClass performs.
	 */
	@Override
	public Class loadClass(String name) throws ClassNotFoundException {
		return findClass(name);
	}

	/**
	 * Looks up the exact resource name and wraps the bytes in a new stream on each call, so
	 * readers never share a position; a null lookup yields null.
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		byte[] bytes = (byte[]) getEntryBytes(entries, name);
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	/**
	 * Never yields a URL: it prints the text built from an EncodedPayload over an empty long
	 * array, then returns null.
	 */
	@Override
	public URL getResource(String name) {
		print(System.out, textOf(new EncodedPayload(new long[]{})));
		return null;
	}

	/**
	 * Order is cache, system loader, stored bytes; any Exception in the last step, such as a null
	 * classData when no entry matches, becomes a ClassNotFoundException carrying the cause.
	 */
	@Override
	public Class findClass(String name) throws ClassNotFoundException {
		Class c = (Class) cachedClass(classes, name);
		if (c != null) {
			return c;
		} else {
			try {
				// The system loader is asked before the archive, so classes it can find take
				// precedence over stored entries with the same name; its failure is the cue to
				// fall through.
				Class result = findSystemClass(name);
				return result;
			} catch (Exception e) {
				try {
					// The table key is built from the class name by the replace, two append and
					// toString call sites, with the fixed pieces taken from StringPool.
					byte[] classData = (byte[]) entryBytes(entries, builderText(appendSuffix(appendName(new StringBuilder(), replaceClassName(name, StringPool.get(""), StringPool.get(""))), StringPool.get(""))));
					// A null protection domain gives the class the default domain; Errors such as
					// ClassFormatError are not caught by the Exception handler and reach the
					// caller unchanged.
					c = defineClass(name, classData, 0, classData.length, null);
					// Caching after definition lets the next request return at the first check
					// without defining again.
					cacheClass(classes, name, c);
					return c;
				} catch (Exception ee) {
					throw new ClassNotFoundException(name, ee);
				}
			}
		}
	}

	/**
	 * Bootstrap for the invokedynamic call sites of this class. The name is the
	 * key that decrypts the descriptor string; the decrypted first char selects a
	 * static or a virtual lookup, followed by the owner class, member name and
	 * method descriptor.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type, String s) {
		// Kept for debugging only; the thrown error does not carry it.
		Exception last = null;
		MethodHandle mh;
		// Set to 2 as soon as the body starts, so the loop runs at most once and any exception
		// ends it.
		int state = 0;
		while (state == 0) {
			try {
				state = 2;
				int y0 = 0, y1 = 0, z0 = 0, z1 = 0;
				int[] key = new int[4];
				char[] kc = name.toCharArray();
				// Packs two name chars per key word, low char in the low half, so the name must
				// have at least eight chars; for chars 0x61 and 0x62, key[0] is 0x00620061.
				key[0] = kc[1] << 16 | kc[0];
				key[1] = kc[3] << 16 | kc[2];
				key[2] = kc[5] << 16 | kc[4];
				key[3] = kc[7] << 16 | kc[6];
				char[] item = s.toCharArray();
				int blockCount = item.length;
				// One output char per input char; no length change happens in this loop.
				for (int i = 0; i < blockCount; i++) {
					// Every eighth char the four state words advance by 48 rounds; they carry over
					// between blocks, so each block gets new values.
					if (i % 8 == 0) {
						// k & 3 cycles through the key words 0, 1, 2, 3 twelve times in each
						// refresh.
						for (int k = 0; k <= 47; k++) {
							// Int overflow wraps silently and >> is an arithmetic shift, so the
							// sign bit feeds back into the state.
							y1 += (y0 + ((y0 << 6) ^ (y0 >> 8)) + (key[(k & 3)] + k));
							y0 += (y1 + ((y1 << 6) ^ (y1 >> 8)) + (key[(k & 3)] + k));
							z1 += (z0 + ((z0 << 6) ^ (z0 >> 8)) + (key[(k & 3)] + k));
							z0 += (z1 + ((z1 << 6) ^ (z1 >> 8)) + (key[(k & 3)] + k));
						}
					}
					// Casting to char keeps the low 16 bits, so positions 0 and 4 use the high
					// half of y0, 1 and 5 the low half of y1, 2 and 6 the high half of z0, and 3
					// and 7 the low half of z1.
					switch (i % 8) {
					case 0:
						item[i] = (char) (item[i] ^ (y0 >> 16));
						break;
					case 1:
						item[i] = (char) (item[i] ^ y1);
						break;
					case 2:
						item[i] = (char) (item[i] ^ (z0 >> 16));
						break;
					case 3:
						item[i] = (char) (item[i] ^ z1);
						break;
					case 4:
						item[i] = (char) (item[i] ^ (y0 >> 16));
						break;
					case 5:
						item[i] = (char) (item[i] ^ y1);
						break;
					case 6:
						item[i] = (char) (item[i] ^ (z0 >> 16));
						break;
					case 7:
						item[i] = (char) (item[i] ^ z1);
						break;
					}
				}
				// Layout: item[0] is the kind, item[1] the owner name length, then the owner name,
				// one length char and the member name, then the descriptor; with item[1] = 5 the
				// name occupies 2..6, item[7] holds its length n, and the descriptor starts at 8 +
				// n.
				Class hostClass = Class.forName(new String(item, 2, item[1]));
				// Any other kind char takes the virtual branch, where the handle gains the
				// receiver as its first parameter.
				if (item[0] == '\u00b8') {
					mh = lookup.findStatic(hostClass,
							new String(item, 3 + item[1], item[2 + item[1]]),
							MethodType.fromMethodDescriptorString(
									new String(item, 3 + item[1] + item[2 + item[1]],
											item.length - (3 + item[1] + item[2 + item[1]])),
									EncryptedClassLoader.class.getClassLoader()));
				} else {
					// The descriptor is resolved with this class's own loader in both branches.
					mh = lookup.findVirtual(hostClass,
							new String(item, 3 + item[1], item[2 + item[1]]),
							MethodType.fromMethodDescriptorString(
									new String(item, 3 + item[1] + item[2 + item[1]],
											item.length - (3 + item[1] + item[2 + item[1]])),
									EncryptedClassLoader.class.getClassLoader()));
				}
				// Adapts the handle to the call site type, for example casting Object parameters
				// to the owner's types; an impossible adaptation throws and ends in
				// BootstrapMethodError.
				mh = mh.asType(type);
			} catch (Exception e) {
				last = e;
				continue;
			}
			// The target of a ConstantCallSite can never change, so each slot keeps its first link
			// for good.
			return new ConstantCallSite(mh);
		}
		// Reached only after a caught exception, since a successful pass returns inside the loop.
		throw new BootstrapMethodError();
	}

	/**
	 * Slot 0 links on first use; a LinkageError is stored so later calls rethrow the same error
	 * without linking again, and a race is settled by keep, where the first stored cell wins.
	 */
	private static ClassLoader classLoaderOf(Object type) {
		CallSiteCell cell = CallSiteCell.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", classLoaderOfType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the static types to equal classLoaderOfType exactly, hence the
			// Object argument and the ClassLoader cast.
			return (ClassLoader) ((CallSite) cell.get()).getTarget().invokeExact(type);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slot 1 holds the bootstrap handle itself, not a call site, and is shared by every other
	 * slot's linking.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCell cell = CallSiteCell.cells.get(1);
		if (cell != null) return (MethodHandle) cell.get();
		MethodHandle handle;
		try {
			// A lookup created inside this class can see its private static members.
			handle = MethodHandles.lookup().findStatic(EncryptedClassLoader.class, "", bootstrapType());
			cell = CallSiteCell.keep(1, handle, null);
		} catch (ReflectiveOperationException e) {
			// Reflective failures are turned into the matching LinkageError so the cell can store
			// them.
			cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
		} catch (LinkageError e) {
			cell = CallSiteCell.keep(1, null, e);
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Mirrors the bootstrap signature: Lookup, String, MethodType and String in, Object out.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, String.class});
	}

	/**
	 * Each type must equal its helper's signature exactly, because site compares it with the
	 * linked target and invokeExact checks it again on every call.
	 */
	private static MethodType classLoaderOfType() {
		return MethodType.methodType(ClassLoader.class, new Class<?>[]{Object.class});
	}

	/**
	 * Slot 2 returns the CipherInputStream built from the cipher setup and the source.
	 */
	private static CipherInputStream openDecrypted(Object cipher, Object input) {
		CallSiteCell cell = CallSiteCell.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", openDecryptedType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(2, null, e);
			}
		}
		try {
			return (CipherInputStream) ((CallSite) cell.get()).getTarget().invokeExact(cipher, input);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType openDecryptedType() {
		return MethodType.methodType(CipherInputStream.class, new Class<?>[]{Object.class, Object.class});
	}

	/**
	 * Slots 3 and 4 share entryType but link separately, so each keeps its own target.
	 */
	private static ZipEntry firstEntry(Object zip) {
		CallSiteCell cell = CallSiteCell.cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", entryType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(3, null, e);
			}
		}
		try {
			return (ZipEntry) ((CallSite) cell.get()).getTarget().invokeExact(zip);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType entryType() {
		return MethodType.methodType(ZipEntry.class, new Class<?>[]{Object.class});
	}

	private static ZipEntry nextEntry(Object zip) {
		CallSiteCell cell = CallSiteCell.cells.get(4);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", entryType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(4, null, e);
			}
		}
		try {
			return (ZipEntry) ((CallSite) cell.get()).getTarget().invokeExact(zip);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * The boolean cast makes the invokeExact return type match boolean.class exactly.
	 */
	private static boolean isDirectory(Object entry) {
		CallSiteCell cell = CallSiteCell.cells.get(5);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(5, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(entry);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType booleanType() {
		return MethodType.methodType(boolean.class, new Class<?>[]{Object.class});
	}

	/**
	 * Slot 6 returns the chunk length that drives the copy loop in loadEntries.
	 */
	private static int read(Object input, byte[] buffer) {
		CallSiteCell cell = CallSiteCell.cells.get(6);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", readType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(6, null, e);
			}
		}
		try {
			return (int) ((CallSite) cell.get()).getTarget().invokeExact(input, buffer);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType readType() {
		return MethodType.methodType(int.class, new Class<?>[]{Object.class, byte[].class});
	}

	/**
	 * Called as a statement without a cast, which matches the void return type for invokeExact.
	 */
	private static void write(Object output, byte[] buffer, int offset, int length) {
		CallSiteCell cell = CallSiteCell.cells.get(7);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(7, null, e);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(output, buffer, offset, length);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType writeType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class, byte[].class, int.class, int.class});
	}

	/**
	 * Slot 8 receives the table, the name and the bytes; callers ignore the returned value.
	 */
	private static Object putEntry(Object table, Object key, Object value) {
		CallSiteCell cell = CallSiteCell.cells.get(8);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", object3Type(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(8, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(table, key, value);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType object3Type() {
		return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class});
	}

	/**
	 * Slot 9 gives the name under which loadEntries stores an entry's bytes.
	 */
	private static String entryName(Object entry) {
		CallSiteCell cell = CallSiteCell.cells.get(9);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(entry);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType textType() {
		return MethodType.methodType(String.class, new Class<?>[]{Object.class});
	}

	/**
	 * Slot 10 yields the collected bytes; the caller casts the result again.
	 */
	private static byte[] toBytes(Object output) {
		CallSiteCell cell = CallSiteCell.cells.get(10);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(10, null, e);
			}
		}
		try {
			return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(output);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType bytesType() {
		return MethodType.methodType(byte[].class, new Class<?>[]{Object.class});
	}

	/**
	 * Slots 11 to 19 mirror slots 2 to 10 for loadArchive, each linked on its own.
	 */
	private static CipherInputStream openArchiveDecrypted(Object cipher, Object input) {
		CallSiteCell cell = CallSiteCell.cells.get(11);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", openDecryptedType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(11, null, e);
			}
		}
		try {
			return (CipherInputStream) ((CallSite) cell.get()).getTarget().invokeExact(cipher, input);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static ZipEntry firstArchiveEntry(Object zip) {
		CallSiteCell cell = CallSiteCell.cells.get(12);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", entryType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(12, null, e);
			}
		}
		try {
			return (ZipEntry) ((CallSite) cell.get()).getTarget().invokeExact(zip);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static ZipEntry nextArchiveEntry(Object zip) {
		CallSiteCell cell = CallSiteCell.cells.get(13);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", entryType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(13, null, e);
			}
		}
		try {
			return (ZipEntry) ((CallSite) cell.get()).getTarget().invokeExact(zip);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static boolean isArchiveDirectory(Object entry) {
		CallSiteCell cell = CallSiteCell.cells.get(14);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(14, null, e);
			}
		}
		try {
			return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(entry);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static int readArchive(Object input, byte[] buffer) {
		CallSiteCell cell = CallSiteCell.cells.get(15);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", readType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(15, null, e);
			}
		}
		try {
			return (int) ((CallSite) cell.get()).getTarget().invokeExact(input, buffer);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static void writeArchive(Object output, byte[] buffer, int offset, int length) {
		CallSiteCell cell = CallSiteCell.cells.get(16);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", writeType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(16, null, e);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(output, buffer, offset, length);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static Object putArchiveEntry(Object table, Object key, Object value) {
		CallSiteCell cell = CallSiteCell.cells.get(17);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", object3Type(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(17, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(table, key, value);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static String archiveEntryName(Object entry) {
		CallSiteCell cell = CallSiteCell.cells.get(18);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(18, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(entry);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static byte[] toArchiveBytes(Object output) {
		CallSiteCell cell = CallSiteCell.cells.get(19);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(19, null, e);
			}
		}
		try {
			return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(output);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slot 20 receives the table and the name to remove.
	 */
	private static Object dropEntry(Object table, Object key) {
		CallSiteCell cell = CallSiteCell.cells.get(20);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", object2Type(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(20, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(table, key);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType object2Type() {
		return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class});
	}

	/**
	 * Slot 21 serves getResourceAsStream, apart from slot 25 used by findClass.
	 */
	private static Object getEntryBytes(Object table, Object key) {
		CallSiteCell cell = CallSiteCell.cells.get(21);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", object2Type(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(21, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(table, key);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slot 22 receives System.out and the text from slot 23.
	 */
	private static void print(Object out, Object text) {
		CallSiteCell cell = CallSiteCell.cells.get(22);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", printType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(22, null, e);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(out, text);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType printType() {
		return MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class});
	}

	private static String textOf(Object value) {
		CallSiteCell cell = CallSiteCell.cells.get(23);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(23, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slot 24 is the cache lookup; a null result sends findClass on to loading.
	 */
	private static Object cachedClass(Object table, Object key) {
		CallSiteCell cell = CallSiteCell.cells.get(24);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", object2Type(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(24, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(table, key);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slot 25 fetches class bytes by the built key.
	 */
	private static Object entryBytes(Object table, Object key) {
		CallSiteCell cell = CallSiteCell.cells.get(25);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", object2Type(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(25, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(table, key);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slot 26 turns the finished builder into the table key.
	 */
	private static String builderText(Object builder) {
		CallSiteCell cell = CallSiteCell.cells.get(26);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", textType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(26, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(builder);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slots 27 and 28 share builderType; each returns a StringBuilder for the next step in the key
	 * chain.
	 */
	private static StringBuilder appendSuffix(Object builder, Object text) {
		CallSiteCell cell = CallSiteCell.cells.get(27);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(27, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, text);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType builderType() {
		return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
	}

	private static StringBuilder appendName(Object builder, Object text) {
		CallSiteCell cell = CallSiteCell.cells.get(28);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(28, null, e);
			}
		}
		try {
			return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(builder, text);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	/**
	 * Slot 29 receives the class name and two StringPool values.
	 */
	private static String replaceClassName(Object text, Object target, Object replacement) {
		CallSiteCell cell = CallSiteCell.cells.get(29);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", replaceType(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(29, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(text, target, replacement);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	private static MethodType replaceType() {
		return MethodType.methodType(String.class, new Class<?>[]{Object.class, Object.class, Object.class});
	}

	/**
	 * Slot 30 stores a defined class under its requested name.
	 */
	private static Object cacheClass(Object table, Object key, Object value) {
		CallSiteCell cell = CallSiteCell.cells.get(30);
		if (cell == null) {
			try {
				cell = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", object3Type(), ""), null);
			} catch (LinkageError e) {
				cell = CallSiteCell.keep(30, null, e);
			}
		}
		try {
			return (Object) ((CallSite) cell.get()).getTarget().invokeExact(table, key, value);
		} catch (Throwable e) {
			throw CallSiteCell.pass(e);
		}
	}

	// One lazily linked call site (or its linkage error) per cell.
	private static final class CallSiteCell {
		/**
		 * Indexes 0 to 30, one per helper and hard-coded in each; a new helper needs a new index
		 * and a larger array.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(31);
		final Object value;
		final LinkageError error;

		/**
		 * In every keep call here exactly one of the two arguments is null.
		 */
		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs a cell only into an empty slot; the loser of a race drops its own
		 * cell and uses the stored one.
		 */
		static CallSiteCell keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCell(value, error));
			return cells.get(index);
		}

		Object get() {
			// Rethrows the same stored error instance on every call.
			if (error != null) throw error;
			return value;
		}

		/**
		 * arguments[2] is the expected MethodType; a non-CallSite result or a target type mismatch
		 * is wrapped in BootstrapMethodError, while Errors pass through unchanged.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object ro = bootstrap.invokeWithArguments(arguments);
				if (ro instanceof CallSite) {
					if (((CallSite) ro).getTarget().type().equals(arguments[2])) {
						return ro;
					}
					throw new WrongMethodTypeException();
				}
				throw new ClassCastException();
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Needs at least two bootstrap parameters with a Lookup first; the identity handle
		 * converts the result to the class in arguments[2], so a mismatch throws and is wrapped.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || !MethodHandles.Lookup.class.equals(bootstrap.type().parameterType(0))) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke((Object) bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception type picks the error,
		 * IncompatibleClassChangeError being the default, and the cause is the original cause or
		 * the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * T is inferred as RuntimeException, so checked throwables leave unwrapped; the return
		 * type lets callers write throw pass(e) to end the branch.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}

	}
}
