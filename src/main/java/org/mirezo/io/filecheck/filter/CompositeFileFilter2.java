package org.mirezo.io.filecheck.filter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File filter that accepts a file when any of its filters accepts it.
 */
public class CompositeFileFilter2
		extends FileFilterBase
		implements Serializable, FilterChain {
	private final List<FileFilter2> items;

	/**
	 * Construct new {@code CompositeFileFilter2} object with empty items list.
	 */
	public CompositeFileFilter2() {
		items = new ArrayList<>();
	}

	/**
	 * Construct new {@code CompositeFileFilter2} object with a copy of the
	 * {@code items} list.
	 *
	 * @param items list of items.
	 */
	public CompositeFileFilter2(final List<FileFilter2> items) {
		if (items == null) {
			this.items = new ArrayList<>();
		} else {
			this.items = new ArrayList<>(items);
		}
	}

	/**
	 * Construct new {@code CompositeFileFilter2} object with two items.
	 * <p>
	 * {@code item1} can't be a {@code null} object.</p>
	 * <p>
	 * {@code item2} can't be a {@code null} object.</p>
	 *
	 * @param item1 <tt>FileFilter2</tt> first filter.
	 * @param item2 <tt>FileFilter2</tt> second filter.
	 */
	public CompositeFileFilter2(final FileFilter2 item1, final FileFilter2 item2) {
		if (item1 == null || item2 == null) {
			throw new IllegalArgumentException(Messages2.decode(""));
		} else {
			this.items = new ArrayList<>(2);
			this.addFilter(item1);
			this.addFilter(item2);
		}
	}

	@Override
	public void addFilter(final FileFilter2 item) {
		items.add(item);
	}

	@Override
	public List<FileFilter2> getFilters() {
		return Collections.unmodifiableList(items);
	}

	@Override
	public boolean removeFilter(final FileFilter2 item) {
		return items.remove(item);
	}

	@Override
	public void setFilters(final List<FileFilter2> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	@Override
	public boolean accept(final File pathname) {
		for (FileFilter2 item : items) {
			// traverse through filter
			if (item.accept(pathname)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean accept(final File dir, final String name) {
		for (FileFilter2 item : items) {
			// traverse through filter
			if (item.accept(dir, name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(Messages2.O(""));
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (i > 0) {
					sb.append(Messages2.O(""));
				}
				final Object item = items.get(i);
				sb.append(null == item ? Messages2.O("") : item.toString());
			}
		}
		sb.append(Messages2.O(""));
		return sb.toString();
	}
}
