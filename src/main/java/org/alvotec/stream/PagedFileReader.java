package org.alvotec.stream;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * 采用分页的方式读取文件
 */
public class PagedFileReader implements Closeable {

	private final int pageSize;
	
	private final Charset charset;
	
	private final RandomAccessFile file;
	
	private final long fileLength;
	
	private final long pageCount;
	
	private final byte[][] markerBytes;
	
	private final int markerLength;
	
	private final int charsetKind;
	
	private Page currentPage;
	
	private boolean retried = false;

	public PagedFileReader(File file)  throws FileNotFoundException, UnsupportedEncodingException {
		this(file, 1024<<2, Charset.defaultCharset().name());
	}
	
	public PagedFileReader(File file, int pageSize, Charset charset) throws FileNotFoundException, UnsupportedEncodingException {
		this.pageSize 	= pageSize;
		this.charset 	= charset;
		this.file		= new RandomAccessFile(file, z$b.P(""));
		try {
			this.fileLength = this.file.length();
		} catch (IOException ex) {
			throw PagedFileReader.<RuntimeException>sneakyThrow(ex);
		}
		
		int tailSize = (int) (fileLength % pageSize);
		if (tailSize > 0) {
			pageCount	= fileLength / pageSize + 1;
		} else {
			pageCount	= fileLength / pageSize;
			tailSize	= fileLength > 0 ? pageSize : tailSize;
		}
		currentPage = new Page(this, pageCount, tailSize);
		Charset cs = charset;
		if (cs.newEncoder().maxBytesPerChar() == 1.0f) {
			charsetKind = 1;
		} else if (cs == Charset.forName(z$b.P(""))) {
			charsetKind = 1;
		} else if (cs == Charset.forName(z$b.P(""))) {
			charsetKind = 1;
		} else if (cs == Charset.forName(z$b.P("")) || cs == Charset.forName(z$b.P(""))) {
			charsetKind = 2;
		} else if (cs == Charset.forName(z$b.P(""))) {
			throw new UnsupportedEncodingException(z$b.P(""));
		} else {
			throw new UnsupportedEncodingException(new StringBuilder().append(z$b.P("")).append(charset).append(z$b.P("")).toString());
		}
		markerBytes = new byte[][] {z$b.P("").getBytes(charset), z$b.P("").getBytes(charset), z$b.P("").getBytes(charset)};
		markerLength = markerBytes[0].length;
	}

	public PagedFileReader(File file, int pageSize, String charset) throws FileNotFoundException, UnsupportedEncodingException {
		this(file, pageSize, Charset.forName(charset));
	}

	public String readLine() {
		String line = currentPage.readLine();
		while (line == null) {
			currentPage = currentPage.next();
			if (currentPage == null)
				break; //EOF
			line = currentPage.readLine();
		}
		// an empty line is read past once
		if ("".equals(line) && !retried) {
			retried = true;
			line = readLine();
		}
		return line;
	}

	@Override
	public void close() {
		try {
			file.close();
		} catch (IOException ex) {
			throw PagedFileReader.<RuntimeException>sneakyThrow(ex);
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * One page of the file, read from its end back to its start: the lines are handed out last first.
	 * Bytes of a line that runs on into the page before are kept and read with that page.
	 */
	private static final class Page {

		private final PagedFileReader reader;

		private final long number;

		private final byte[] data;

		private byte[] leftOver;

		private int lastBytePos;

		Page(PagedFileReader reader, long number, int length) {
			this(reader, number, length, null);
		}

		private Page(PagedFileReader reader, long number, int length, byte[] leftOverOfLastPage) {
			this.reader = reader;
			this.number = number;
			int dataLength = length + (leftOverOfLastPage != null ? leftOverOfLastPage.length : 0);
			this.data = new byte[dataLength];
			long offset = (number - 1) * reader.pageSize;
			if (number > 0) {
				try {
					reader.file.seek(offset);
					if (reader.file.read(data, 0, length) != length) {
						throw new IllegalStateException();
					}
				} catch (IOException ex) {
					throw PagedFileReader.<RuntimeException>sneakyThrow(ex);
				}
			}
			if (leftOverOfLastPage != null) {
				System.arraycopy(leftOverOfLastPage, 0, data, length, leftOverOfLastPage.length);
			}
			this.lastBytePos = data.length - 1;
			this.leftOver = null;
		}

		/**
		 * @return the page before this one, or null where this is the first page
		 */
		Page next() {
			if (lastBytePos > -1) {
				throw new IllegalStateException();
			}
			if (number > 1) {
				return new Page(reader, number - 1, reader.pageSize, leftOver);
			}
			if (leftOver != null) {
				throw new IllegalStateException();
			}
			return null;
		}

		/**
		 * @return the last line not yet read of this page, or null where the page holds no more whole line
		 */
		String readLine() {
			String line = null;
			int markerMatchLength;
			boolean isFirstPage = number == 1;
			int i = lastBytePos;
			while (i > -1) {
				if (!isFirstPage && i < reader.markerLength) {
					// the first bytes go on with the page before, so that no line end is split
					createLeftOver();
					break;
				}
				if ((markerMatchLength = markerMatchLength(i)) > 0) {
					int lineStart = i + 1;
					int lineLength = lastBytePos - lineStart + 1;
					if (lineLength < 0) {
						throw new IllegalStateException();
					}
					byte[] lineData = new byte[lineLength];
					System.arraycopy(data, lineStart, lineData, 0, lineLength);
					line = new String(lineData, reader.charset);
					lastBytePos = i - markerMatchLength;
					break;
				}
				i -= reader.charsetKind;
				if (i < 0) {
					createLeftOver();
					break;
				}
			}
			if (isFirstPage && leftOver != null) {
				// no line end comes before: this is the first line of the file
				line = new String(leftOver, reader.charset);
				leftOver = null;
			}
			return line;
		}

		private void createLeftOver() {
			int lineLength = lastBytePos + 1;
			if (lineLength > 0) {
				leftOver = new byte[lineLength];
				System.arraycopy(data, 0, leftOver, 0, lineLength);
			} else {
				leftOver = null;
			}
			lastBytePos = -1;
		}

		/**
		 * @return the length of the line end that ends at index i, or 0 where none does
		 */
		private int markerMatchLength(int i) {
			for (byte[] marker : reader.markerBytes) {
				boolean match = true;
				for (int j = marker.length - 1; j >= 0; j--) {
					int k = i + j - (marker.length - 1);
					match &= k >= 0 && data[k] == marker[j];
				}
				if (match) {
					return marker.length;
				}
			}
			return 0;
		}
	}

}
