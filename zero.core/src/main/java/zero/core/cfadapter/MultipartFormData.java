package zero.core.cfadapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Parses multipart/form-data bodies. Text fields become request parameters and uploaded files go
 * to temp files.
 */
public class MultipartFormData {
	private final static String CLASS_NAME = MultipartFormData.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");

	private final static String BOUNDARY_TAG = "boundary=";

	private final static int LF = 0x0A;
	private final static int CR = 0x0D;
	public final static String EMPTY_NAME = "_EMPTY_";

	/**
	 * Parses a multipart form data stream. Simple form values are added to the
	 * request as parameters, uploaded files are stored in temp files.
	 * 
	 * @param request
	 *            the ZeroHttpRequestImpl object containing the multipart data
	 * @param files
	 *            the map the uploaded file infos are placed in, keyed by the name of the form element
	 */
	public static void process(ZeroHttpRequestImpl request, Map<String, Map<String, String>[]> files) throws IOException {
		String	boundary					= null;
		String contentType = request.getContentType();
		
		// The parameter is matched case-sensitively as "boundary=". If it is missing, the method
		// returns without reading the body or setting a status.
		int boundaryBegin = contentType.indexOf(BOUNDARY_TAG);
		if (boundaryBegin == -1) {
			// No boundary was found
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "process", "MISSING_BOUNDARY");
			return;
		}
		boundaryBegin += BOUNDARY_TAG.length();
		int boundaryEnd = -1;
		if (contentType.charAt(boundaryBegin) != '"') {
			// No quotes around the boundary, the boundary ends at the end of
			// the content type or at a ',' or ';'
			boundaryEnd = contentType.indexOf(',', boundaryBegin);
			int semicolon = contentType.indexOf(';', boundaryBegin);
			if (semicolon != -1 && (boundaryEnd == -1 || semicolon < boundaryEnd)) {
				boundaryEnd = semicolon;
			}
			if (boundaryEnd == -1) {
				// This must be the end of the string
				boundaryEnd = contentType.length();
			}
		}
		else {
			// Quotes around it - need to process until next quote
			boundaryBegin++;
			boundaryEnd = contentType.indexOf('"', boundaryBegin + 1);
			if (boundaryEnd == -1) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "process", "INVALID_BOUNDARY");
				return;
			}
		}
		// The delimiter is "--" plus the boundary. The closing form adds a trailing "--". For
		// boundary "abc", byteBoundary is "--abc--" (7 bytes): matching 5 bytes ends a part and
		// matching all 7 ends the body.
		boundary = "--" + contentType.substring(boundaryBegin, boundaryEnd);
		byte[] byteBoundary = (boundary + "--").getBytes("ISO-8859-1");
		InputStream in = new BufferedInputStream(request.getInputStream(), 8192);

		// Skips preamble lines until a delimiter line. An empty line also stops the search because
		// readLine returns null for it, so a preamble containing a blank line fails with 400.
		if (!findBoundary(in, byteBoundary, byteBoundary.length - 2)) {
			GlobalContext.zput("/request/status", Integer.valueOf(400));
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "process", "Missing initial multi-part boundary");
			}
			throw new IOException("Missing initial multi-part boundary");
		}

		String tmpdir = (String) GlobalContext.zget("/config/tmpDir");
		int emptyNames = 0;
		for (boolean lastPart = false; !lastPart;) {
			// Parse the headers
			String content_type = null;
			String content_disposition = null;
			while (true) {
				// Header lines are read up to the blank line that starts the body.
				byte bytes[] = readLine(in);
				// null means an empty line (end of the headers) or EOF
				if (null == bytes) {
					// A part without Content-Disposition aborts the whole request with 400, after
					// deleting the temp files already written.
					if (content_disposition == null) {
						GlobalContext.zput("/request/status", Integer.valueOf(400));
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, "process", "Invalid multi-part body");
						}
						cleanup(files.values());
						throw new IOException("Missing content-disposition");
					}

					// Create the part of form data
					boolean form_data = false;
					StringTokenizer tok = new StringTokenizer(content_disposition, ";");
					String name = null;
					String filename = null;
					while (tok.hasMoreTokens()) {
						String t = tok.nextToken().trim();
						String tl = t.toLowerCase();
						// "form-data" is matched case-sensitively, while name= and filename= are
						// matched case-insensitively.
						if (t.startsWith("form-data")) {
							form_data = true;
						}
						else if (tl.startsWith("name=")) {
							name = value(t);
						}
						else if (tl.startsWith("filename=")) {
							filename = value(t);
						}
					}

					if (form_data && name != null) {
						OutputStream out = null;
						File file = null;
						try {
							try {
								int c, b;
								Map<String, String> curFileInfo = null;
								// Only a non-empty filename gets a temp file. Other parts are
								// collected in memory.
								if (null != filename && filename.length() > 0) {
									try {
										file = File.createTempFile("MultiPart", "", new File(tmpdir));
									} catch (IOException ioe) {
										GlobalContext.zput("/request/status", Integer.valueOf(500));
										LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "INVALID_TMP_DIR", tmpdir);
										throw ioe;
									}
									out = new BufferedOutputStream(new FileOutputStream(file), 8192);

									// Get the array of map items associated with the
									// form name
									Map<String, String>[] fileInfos = files.get(name);

									// If the fileInfos is null then create one if not
									// just create a new larger array to hold the
									// previous elements plus the new file item
									if (fileInfos == null) {
										fileInfos = new Map[1];
									}
									else {
										// The array grows by one per file under the same field
										// name, keeping upload order.
										Map<String, String>[] newFileInfos = new Map[fileInfos.length + 1];
										System.arraycopy(fileInfos, 0, newFileInfos, 0, fileInfos.length);
										fileInfos = newFileInfos;
									}
									// place it in the map
									files.put(name, fileInfos);

									// create a new map for this upload file
									curFileInfo = new HashMap<String, String>(3);
									curFileInfo.put("filename", filename);
									curFileInfo.put("path", file.getCanonicalPath());
									curFileInfo.put("Content-Type", content_type);

									// put this file information in the next open spot
									// in the files array
									fileInfos[fileInfos.length - 1] = curFileInfo;
								}
								else {
									out = new ByteArrayOutputStream();
								}

								// Read the form data until the EOL followed by the
								// boundary followed by EOL.
								// A CR or LF found in the body is held back and only
								// written once the following line turns out not to
								// be the boundary.
								
								boolean cr = false;
								boolean lf = false;

								do {
									// Match the start of the line against the boundary
									b = 0;
									// b counts how many leading bytes of the line match
									// byteBoundary.
									do {
										c = in.read();
										if (c == -1 || b < 0 || b >= byteBoundary.length || c != byteBoundary[b]) {
											break;
										}
										b++;
									} while (true);
									boolean nextcr = false;
									// A match of the delimiter or closing delimiter, followed only
									// by blanks and then a line end or EOF, ends the part.
									// lastPart is set only by the closing form.
									if (b == byteBoundary.length - 2 || b == byteBoundary.length) {
										// skip trailing whitespace until EOL
										while (c == ' ' || c == '\t') {
											c = in.read();
										}
										if (c == CR) {
											nextcr = true;
											c = in.read();
										}
										if (c == LF || c == -1) {
											lastPart = (b == byteBoundary.length);
											break;
										}
									}

									// found a mismatch write pending CR's and LF's
									if (cr)
										out.write(CR);
									if (lf)
										out.write(LF);
									lf = cr = false;

									// write what it read
									out.write(byteBoundary, 0, b);

									// write the CR read after the partial boundary
									if (nextcr)
										out.write(CR);

									// continue writing the line until the end of line
									// or the end of the stream
									while (c != LF && c != -1) {
										// A CR is held until the next byte. A CR followed by LF
										// stays pending with the line break; any other CR is
										// written.
										if (cr) {
											out.write(CR);
											cr = false;
										}
										if (c == CR)
											cr = true;
										else
											out.write(c);
										c = in.read();
									}
									// Break if the end of the stream has been reached
									// without finding the boundary
									if (c == -1) {
										break;
									}
									lf = true;
								} while (true);
							}
							finally {
								if (out != null) {
									out.close();
								}
							}
							if (filename == null) { // no file
								// Field values are decoded as UTF-8.
								String value = ((ByteArrayOutputStream) out).toString("UTF-8");
								// If the form name is empty string make it the
								// special name.
								if (name.length() == 0) {
									// Unnamed fields are numbered per request: _EMPTY_0, _EMPTY_1,
									// and so on.
									name = EMPTY_NAME + (emptyNames++);
									if (logger.isLoggable(Level.FINE)) {
										LogHelper.log(logger, Level.FINE, CLASS_NAME, "process", "Form data has no name for value: " + value);
									}
								}
	
								request.addParam(name, value);
							}
						} catch (IOException ioe) {
							// Any I/O failure, including temp file creation, deletes the temp
							// files written so far and leaves status 500.
							LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "MULTIPART_ERROR", ioe);
							GlobalContext.zput("/request/status", Integer.valueOf(500));
							cleanup(files.values());
							throw ioe;
						}
						finally {
							out = null;
						}
					}
					// Done with this part.
					break;
				}
				String line = new String(bytes, "UTF-8");

				// parse a header line
				int c = line.indexOf(':', 0);
				// Lines without a colon, or starting with one, are ignored. Header names are
				// compared in lower case, and a repeated header overwrites the earlier one.
				if (c > 0) {
					String key = line.substring(0, c).trim().toLowerCase();
					String value = line.substring(c + 1, line.length()).trim();
					if (key.equals("content-disposition")) {
						content_disposition = value;
					}
					else if (key.equals("content-type")) {
						content_type = value;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @param in					the inputstream for the request
	 * @param byteBoundary			the boundary
	 * @param length				the length of the boundary
	 * 
	 * @return true if the boundary is found and only whitespace follows it on its line,
	 *         false otherwise; the stream is positioned at the beginning of the next line
	 * 
	 * @throws IOException 
	 */
	private static boolean findBoundary(InputStream in, byte[] byteBoundary, int length) throws IOException {
		byte[] line;
		// null means an empty line or EOF
		while ((line = readLine(in)) != null) {
			if (compare(byteBoundary, line, length)) {
				for (int i = length; i < line.length; i++) {
					byte b = line[i];
					if (' ' == b || '\t' == b) {
						continue;
					}
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Are these two byte arrays the same up to length?
	 * 
	 *@param	src		- byte[]
	 *@param	target	- byte[]
	 *@param	length	- int
	 */
	private static boolean compare(byte[] src, byte[] target, int length) {
		// Both arrays must hold at least length bytes.
		for (int i = 0; i < length; i++) {
			if (src[i] != target[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clean up temp files used in multipart file processing.
	 * 
	 *@param	files
	 */
	public static void cleanup(Map<String, Map<String, String>[]> files) throws IOException {
		if (files == null) {
			return;
		}
		cleanup(files.values());
	}

	private static void cleanup(Collection<Map<String, String>[]> allFileInfos) {
		for (Map<String, String>[] fileInfos : allFileInfos) {
			for (Map<String, String> fileInfo : fileInfos) {
				// delete the temp file
				File upFile = new File(fileInfo.get("path"));
				// A failed delete is ignored.
				upFile.delete();
			}
		}
	}

	private static String value(String nameEqualsValue) {
		// Takes the text after the first '=' and cuts it at ';'. It then strips quotes or cuts at
		// the first space: name="a b" gives "a b", and name=abc def gives "abc".
		String value = nameEqualsValue.substring(nameEqualsValue.indexOf('=') + 1).trim();
		int i = value.indexOf(';');
		if (i > 0) {
			value = value.substring(0, i);
		}
		if (value.startsWith("\"")) {
			int q = value.indexOf('\"', 1);
			value = value.substring(1, q == -1 ? value.length() : q);
		}
		else {
			i = value.indexOf(' ');
			if (i > 0) {
				value = value.substring(0, i);
			}
		}
		return value;
	}

	/**
	 * Read a text line in from an InputStream.
	 * 
	 * @param in the InputStream to read from
	 * @return the byte[] read in, or null for an empty line or EOF
	 * @throws IOException
	 */
	public static byte[] readLine(InputStream in) throws IOException {
		// Grows the buffer 256 bytes at a time. The LF is dropped, and so is a CR directly before
		// it. Callers cannot tell an empty line from EOF because both return null.
		byte[] buf = new byte[256];
		int i = 0;
		int ch;
		while (true) {
			ch = in.read(); // EOF
			if (ch < 0 || ch == LF) {
				break;
			}
			if (i >= buf.length) {
				byte[] old_buf = buf;
				buf = new byte[buf.length + 256];
				System.arraycopy(old_buf, 0, buf, 0, old_buf.length);
			}
			buf[i++] = (byte) ch;
		}
		// A CR not followed by LF, including one just before EOF, is kept.
		if (ch == LF && i > 0 && buf[i - 1] == CR) {
			--i;
		}
		if (i == 0) {
			return null;
		}

		byte[] old_buf = buf;
		buf = new byte[i];
		System.arraycopy(old_buf, 0, buf, 0, i);
		return buf;
	}
}
