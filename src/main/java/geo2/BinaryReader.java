/*
 * Reads little-endian integers and zero-terminated strings either from a byte array, with position
 * as the cursor, or from a file through RandomAccessFile. In the file case position instead holds
 * a one-byte key that is XORed into every byte read. The array methods cast source to byte[] and
 * the file methods cast it to RandomAccessFile, so each group works only on an instance made by
 * the matching constructor.
 */
package geo2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BinaryReader
{
	private final static int kFile = 1;
	private final static int kByteArray = 2;
	public final int kind;

	public Object source = null;
	public int position = 0;

	public BinaryReader(byte [] data) {
		kind = kByteArray;
		source = data;
	}

	public int readInt()
	{
		byte [] data = (byte[]) source;

		// Least significant byte first: bytes 01 02 00 00 give 513.
		int first = (data[position] & 0xff);
		int second = (data[position+1] & 0xff) << 8;
		int third = (data[position+2] & 0xff) << 16;
		int fourth = (data[position+3] & 0xff) << 24;

		int packed = first | second | third | fourth;
		position += 4;
		return packed;
	}

	public short readShort()
	{
		byte [] data = (byte[]) source;

		int first = (data[position] & 0xff);
		int second = (data[position+1] & 0xff) << 8;
		int packed = first | second;
		position += 2;
		// The cast keeps the low 16 bits, so bytes FF FF give -1.
		return (short) packed;
	}

	public String readString()
	{
		StringBuffer sb = new StringBuffer();
		char c;
		do
		{
			// The terminating zero is consumed but not appended. Each byte is sign-extended into a
			// char, so byte 0x80 becomes char 0xFF80. At least one byte must remain.
			c = (char)((byte [])source)[position++];
			if(c != '\0')
				sb.append(c);
		}
		while(c != '\0' && position < ((byte [])source).length);
		return sb.toString();
	}

	public boolean hasRemaining()
	{
		return position < ((byte [])source).length;
	}

	public BinaryReader(File f) throws IOException
	{
		kind = kFile;
		source = new RandomAccessFile(f, "r");
		// the first byte of the file is the XOR key for all further reads
		position = ((RandomAccessFile)source).read();
		// Rewinds after reading the key, so offsets given to seekTo count from the file start, key
		// byte included.
		seekTo(0);
	}

	@Override public String toString()
	{
		switch (kind) {
			case kFile:
				return super.toString();
			case kByteArray:
				StringBuffer sb = new StringBuffer();
				// Dumps only the bytes from position on, two hex digits each: 10 becomes "0a ".
				for(int i = position; i < ((byte []) source).length; ++i)
				{
					String s = Integer.toHexString(((byte[]) source)[i] & 255);
					StringBuilder hex = new StringBuilder(s);
					while(hex.length() < 2)
						hex.insert(0, "0");
					sb.append(hex.toString());
					sb.append(" ");
				}
				return sb.toString();
		}
		return super.toString();
	}

	public void readFileBytes(byte [] data) throws IOException
	{
		((RandomAccessFile) source).read(data);
		if (position == 0) {
			return;
		}
		for (int i = 0; i < data.length; i++) {
			data[i] ^= position;
		}
	}

	public int readFileByte() throws IOException
	{
		int b = ((RandomAccessFile)source).read() ^ position;
		return b & 255;
	}

	public int readFileInt() throws IOException
	{
		// Java evaluates operands left to right, so the first byte read lands in the low eight
		// bits.
		return readFileByte()| (readFileByte() << 8) | (readFileByte() << 16) | (readFileByte() << 24);
	}

	public String readFileString(int len) throws IOException
	{
		byte [] data = new byte[len];
		readFileBytes(data);
		// Decodes with the platform default charset.
		return new String(data);
	}

	public int readFileShort() throws IOException
	{
		return readFileByte()| (readFileByte() << 8);
	}

	public void seekTo(long offset) throws IOException
	{
		((RandomAccessFile)source).seek(offset);
	}

	public void close() throws IOException
	{
		if (kind == kFile)
			((RandomAccessFile)source).close();
	}
}
