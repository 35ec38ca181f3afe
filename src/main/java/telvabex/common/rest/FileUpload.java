package telvabex.common.rest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import telvabex.util.ByRef;

/**
 * Process HTTP POST data with multipart/form-data contents
 */
public class FileUpload {
	private static final int		EOF					= -1;

	private InputStream inputStream;

	/**
	 * c and b hold the same lookahead byte, as a char and as a signed byte. After end of stream
	 * they keep the last byte read and eof is true.
	 */
	private char c;
	private byte b;
	private boolean eof = false;
	
	private File saveToFile;
	
	/**
	 * Process multipart form-data and don't store the results in a given file.
	 * A temp file will be created.
	 * 
	 * @param inputStream Input stream of form data (from HTTP post)
	 */
	public FileUpload(InputStream inputStream) {
		this.inputStream = inputStream;
		saveToFile = null;
	}

	/**
	 * Process multipart form-data and store the results in a given file.
	 * If more than one file part is included, only the last one will be saved.
	 * 
	 * @param inputStream Input stream of form data (from HTTP post)
	 * @param saveToFile Place to store any attached files
	 */
	public FileUpload(InputStream inputStream, File saveToFile) {
		this.inputStream = inputStream;
		this.saveToFile = saveToFile;
	}

	/**
	 * Process multipart form-data
	 * 
	 * @return A map of variable names and values (files are not returned, see
	 *         constructor)
	 * @throws Exception
	 */
	public Map<String, String> processFormData() throws Exception {
		Map<String, String> formVariables = new HashMap<String, String>();
		
		// Assume that first thing in stream is "--" + boundary
		next();
		
		// Read first line to get boundary
		String firstLine = getLine();
		if (firstLine == null) {
			return null;
		}
		
		// Every later part ends with CRLF plus the first line, so the CRLF before each boundary is
		// matched as part of it and never stored. Example: first line "--abc" gives boundary
		// "\r\n--abc".
		String boundary = "\r\n" + firstLine;
		ByRef<String> itemName = new ByRef<String>();
		ByRef<String> itemType = new ByRef<String>();
		ByRef<String> clientFilename = new ByRef<String>();
		
		while(readItemHeader(itemName, itemType, clientFilename)) {
			// A part without a Content-Type header is a text field; any Content-Type makes it a
			// file.
			if (itemType.value.equals("string")) {
				String item = readStringItem(boundary);
				if (item != null) {
					formVariables.put(itemName.value, item);
				}
			}
			else {
				// Determine a suitable file extension based on the original client filename.
				String extension;
				// The extension keeps its dot, e.g. "clip.mov" gives ".mov" for the temp file.
				int extensionIndex = clientFilename.value != null ? clientFilename.value.lastIndexOf(".") : -1;
				if (extensionIndex != -1) {
					extension = clientFilename.value.substring(extensionIndex);
				}
				else {
					extension = ".bin";
				}

				// If no "saveToFile" given, make up a file to save to
				if (saveToFile == null) {
                    // Created only once, so a later file part writes to the same file and only the
                    // last one's content remains.
                    saveToFile = File.createTempFile("catdv", extension);
				}
        		System.out.println("Saving form-data to '" + saveToFile.getCanonicalPath() + "'");
        		
				ByRef<Integer> fileLength = new ByRef<Integer>(0);
				if (writeItemToFile(boundary, saveToFile, fileLength)) {
					// File details share the map with the text fields, under fixed keys.
					formVariables.put("clientFilename", clientFilename.value);
					formVariables.put("filepath", saveToFile.getCanonicalPath());
					formVariables.put("fileLength", Integer.toString(fileLength.value));
				}
			}
		}
		inputStream.close();
		return formVariables;
	}

	
	/**
	 * Read the item headers
	 * 
	 * @param name ByRef param that gets the value of 'name'
	 * @param type ByRef param that gets set to 'string' or the Content-Type value
	 * @param filename ByRef param that gets set to 'filename', if there is one
	 * @return true if a header was found, false otherwise
	 * @throws Exception
	 */
	private boolean readItemHeader(ByRef<String> name, ByRef<String> type, ByRef<String> filename) throws Exception {
		String line;
		boolean gotHeader = false;
		// Reset for each part, so a Content-Type or filename on one part does not carry over to the next.
		type.value = "string";
		filename.value = null;
		
		while((line = getLine()) != null) {
			String[] fields = line.split(":");
			if (fields.length < 2) {
				return gotHeader;
			}
			
			String headerName = fields[0];
			String headerValue = fields[1];
			
			if (headerName.equals("Content-Disposition")) {
				String[] attributes = headerValue.split(";");
				for(String attribute: attributes) {
					fields = attribute.split("=");
					if (fields.length == 2) {
						if (fields[0].trim().equals("name")) {
							gotHeader = true;
							name.value = stripQuotes(fields[1]);
						}
						else if (fields[0].trim().equals("filename")) {
							filename.value = stripQuotes(fields[1]);
						}
					}
					else {
						if (!fields[0].trim().equals("form-data")) {
							throw new Exception("Expected disposition 'form-data' in '" + line + "'");
						}
					}
				}
			}
			else if(headerName.equals("Content-Type")) {
				type.value = headerValue;
			}
			else {
				throw new Exception("Unrecognised MIME tag '" + headerName + "'");
			}
				
		}
		// Reached end of stream
		return false;
	}
	
	/**
	 * Drops the first and last characters after trimming, so the value must be enclosed in quotes.
	 */
	private String stripQuotes(String string) {
		string = string.trim();
		return string.substring(1, string.length() - 1);
	}
	
	
	/**
	 * Scans one byte at a time for the boundary. Bytes held as a partial match are put back into
	 * the item when a byte fails to match.
	 */
	private String readStringItem(String boundary) throws Exception {

		StringBuffer item = new StringBuffer();
		
		StringBuffer matchBuffer = new StringBuffer();
		// Number of leading boundary characters matched so far at the current position.
		int matchLen = 0;
		int boundaryLen = boundary.length();
		
		boolean found = false;
		while(!found && !eof) {
			
			
			if (c == boundary.charAt(matchLen)) {
				matchLen++;
				matchBuffer.append(c);
				next();
				
				if (matchLen == boundaryLen) {
					found = true;
					break;
				}
			}
			else {
				if (matchLen > 0) {
					// The failing character stays current, as it may start the boundary.
					item.append(matchBuffer.toString());
					
					matchBuffer = new StringBuffer();
					matchLen = 0;
				}
				else {
					item.append(c);
					next();
				}
			}
		}
		
		if (!found) {
			// End of stream before the boundary means the body was cut short.
			throw new Exception("Unterminated MIME part");
		}
		
		// Skips the trailing "--" after the last boundary, or the CRLF before the next part's
		// headers.
		readToEndOfLine();
		
		// Each char holds one byte; the text is UTF-8, as browsers send it.
		return new String(item.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * Same matching as readStringItem, but writes raw bytes so binary content is kept. fileLength
	 * counts the bytes written, excluding the boundary.
	 */
	private boolean writeItemToFile(String boundary, File file, ByRef<Integer> fileLength) throws Exception {

		OutputStream fileStream = null;
		
		try {
			// Write to file
			fileStream = new FileOutputStream(file);
			fileLength.value = 0;
			
			ByteArrayOutputStream matchBuffer = new ByteArrayOutputStream();
			int matchLen = 0;
			int boundaryLen = boundary.length();
			
			byte[] lookaheadByte = new byte[1];
			
			boolean found = false;
			while(!found && !eof) {
				// Captures the current byte before next() replaces it.
				lookaheadByte[0] = b;
				
				if (c == boundary.charAt(matchLen)) {
					matchLen++;
					matchBuffer.write(lookaheadByte);
					next();
					
					if (matchLen == boundaryLen) {
						found = true;
						break;
					}
				}
				else {
					if (matchLen > 0) {
						// Writes the held-back bytes; the mismatching one stays current, as it
						// may start the boundary.
						byte[] matchBufferBytes = matchBuffer.toByteArray();
						fileStream.write(matchBufferBytes);
						fileLength.value += matchBufferBytes.length;
						
						matchBuffer = new ByteArrayOutputStream();
						matchLen = 0;
					}
					else {
						fileStream.write(lookaheadByte);
						fileLength.value++;
						
						next();
					}
				}
			}
			
			if (!found) {
				throw new Exception("Unterminated MIME part");
			}
			readToEndOfLine();
			
			return found;
		}
		finally {
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}

	/**
	 * Consumes any run of '-', CR and LF characters.
	 */
	private void readToEndOfLine() throws Exception {
		
		while(!eof && (c == '-' || c == '\r' || c == '\n')) {
			next();
		}
	}
	
	/**
	 * Get a line from the input stream
	 * 
	 * @return null if no line available, otherwise next line.
	 * @throws Exception 
	 */
	private String getLine() throws Exception {
		StringBuffer line = new StringBuffer();
		
		while(!eof && c != '\r' && c != '\n') {
			line.append(c);
			next();
		}
		if (c == '\r') {
			next();
		}
		if (c == '\n') {
			next();
		}
		
		return (!eof) ? line.toString() : null;
	}

	/**
	 * Get next char
	 */
	private boolean next() throws Exception {
		
		final int tmpByte = inputStream.read();
		if (tmpByte != EOF) {
			b = (byte)tmpByte;
			c = (char)tmpByte;
			return true;
		}
		else {
			eof = true;
			return false;
		}
	}
	
	private int getByte() throws IOException {
		return inputStream.read();
	}
	
}
