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

}
