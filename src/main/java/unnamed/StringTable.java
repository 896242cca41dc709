/*
 * Parses a numbered properties-style stream into an array of strings looked up by index. load
 * reads lines of the form n=value whose keys must run 0, 1, 2 in order, replaces values starting
 * with @ by the contents of a resource file, and wraps the result. getString returns null for any
 * id outside the array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StringTable {
	
	private String name;
	private Object[] strings;
	
	private StringTable() {}
	
	private StringTable(String name, Object[] strings) {
		this.name = name;
		this.strings = strings;
	}
	
	public final String getString(int id) {
		if (id < 0 || id >= strings.length) {
			return null;
		}
		return (String) strings[id];
	}

	
	public static StringTable load(String aName, InputStream aInputStream, String resDir) throws IOException {
		// Read the whole file and store it into an array of String objects
		Vector vector = new Vector();
		InputStream is = null;
		ByteArrayOutputStream textFile = null;
		
		try {
			textFile = new ByteArrayOutputStream();
			is = aInputStream;
			int nc;
			int nextIndex = 0;
			
			
			// A line is handled only when a \n or \r ends it, so the last line needs a terminator
			// to be stored. The empty line between \r and \n has no '=' and is skipped.
			while ((nc = is.read()) != -1) {
				if ((nc != '\n') && (nc != '\r')) {
					textFile.write(nc);
				} else {
					// Each line is decoded from its raw bytes using the platform default encoding.
					String line = textFile.toString();
					int i = line.indexOf('=');
					if (i != -1) {
						String indexString = line.substring(0, i);
						// Keys must match exactly: for 0=Play followed by 1=Quit the ids are 0 and
						// 1, while a 2 after 0, or a key with spaces, throws IOException.
						if (indexString.equals(String.valueOf(nextIndex))) {
							String value = line.substring(i + 1).trim();
							// Is it a resource?
							if (value.startsWith("@")) {
								// Load resource
								String resourcePath = value.substring(1);
								String resourceData = new String( readResource(resourcePath,resDir));
								vector.addElement(resourceData);
							} else {
								// Skip the backslash in front of the @ sign?
								if (value.startsWith("\\@")) {
									value = value.substring(1);
								}
								vector.addElement(value);
							}
							nextIndex++;
						}
						else
						{
						    throw new IOException("Index not sequential: " + line.substring(0, i));
						}
					}
					textFile.reset();
				}
			}
		} finally {
			if (textFile != null) {
				textFile.close();
			}
			// The caller's stream is closed here as well.
			if (is != null) {
				is.close();
			}
		}
		// Creating the StringTable object...
		Object[] string = new Object[vector.size()];
		vector.copyInto(string);
		return new StringTable(aName, string);		
	}
	
	private static byte[] readResource(String pathname, String resDir) throws IOException {
		InputStream resourceStream;
		
		// Absolute paths are used as given; a relative one is appended to resDir with no separator
		// added.
		if (pathname.startsWith("/")) {
			resourceStream = new StringTable().getClass().getResourceAsStream(pathname);
		}else {
			resourceStream = new StringTable().getClass().getResourceAsStream(resDir + pathname);
		}
		if (resourceStream == null) {
			throw new IOException("Resource can't be open: " + pathname);
		}
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		int n;
		try {
			while ((n = resourceStream.read(buffer)) >= 0) {
				buf.write(buffer, 0, n);
			}
		} finally {
			resourceStream.close();
		}
		return buf.toByteArray();
	}
	
    public final String toString() {
    	StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("Contents of resource bundle: " + name + "\n");
        
        for (int i = 0; i != strings.length; i++) {
            strBuffer.append(i);
            strBuffer.append('=');
            strBuffer.append(strings[i]);
            strBuffer.append('\n');
        }	
        return strBuffer.toString();
    } 

}
