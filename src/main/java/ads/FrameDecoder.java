/*
 * Decodes a GIF from a stream into full-screen RGB images and their delays. load walks the blocks
 * in order. A graphic control extension sets the delay and transparent index for the next image.
 * Each image descriptor is LZW-decoded by decode and painted onto one shared screen buffer, which
 * is then copied out as a frame. Because that buffer carries over, pixels a frame leaves
 * transparent or outside its rectangle keep the earlier frame's colours.
 */
package ads;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes the frames of an animated GIF.
 */
public final class FrameDecoder {

	private final Vector frames = new Vector();

	private final Vector delays = new Vector();

	private InputStream in;

	public FrameDecoder(AdManager manager) {
	}

	/**
	 * Decodes the frames; 0 when the bytes are a GIF, non-zero otherwise.
	 */
	public int load(InputStream stream) {
		in = stream;
		try {
			if (read() != 'G' || read() != 'I' || read() != 'F') {
				return 1;
			}
			read(); read(); read(); // version
			int width = readShort();
			int height = readShort();
			int packed = read();
			read(); read(); // background colour, aspect ratio
			// Bits 0 to 2 give the table size as 2 << n, so n = 7 means 256 entries; bit 7 says
			// whether a global table follows.
			int[] global = (packed & 0x80) != 0 ? readColors(2 << (packed & 7)) : null;
			int[] screen = new int[width * height];
			int delay = 0;
			int transparent = -1;
			int block;
			while ((block = read()) != 0x3B) {
				if (block == 0x21) {
					if (read() == 0xF9) {
						// Graphic control: delay and transparency
						read();
						int flags = read();
						// GIF delays are in hundredths of a second, so bytes 0x0A, 0x00 give 10,
						// which becomes 100 ms.
						delay = readShort() * 10;
						int index = read();
						transparent = (flags & 1) != 0 ? index : -1;
						read();
					} else {
						// Any other extension is skipped by reading its sub-blocks up to the zero
						// terminator.
						readBlocks();
					}
				} else if (block == 0x2C) {
					int fx = readShort();
					int fy = readShort();
					int fw = readShort();
					int fh = readShort();
					int fp = read();
					// A local table replaces the global one for this image only.
					int[] colors = (fp & 0x80) != 0 ? readColors(2 << (fp & 7)) : global;
					byte[] pixels = decode(fw * fh);
					for (int i = 0; i < pixels.length; i++) {
						int index = pixels[i] & 0xFF;
						int px = fx + i % fw;
						int py = fy + i / fw;
						// Transparent indices leave the buffer untouched, and pixels beyond the
						// logical screen are dropped.
						if (index != transparent && px < width && py < height) {
							screen[py * width + px] = colors[index];
						}
					}
					frames.addElement(Image.createRGBImage(screen, width, height, true));
					delays.addElement(new Integer(delay));
					// Delay and transparency apply to one image, so both are reset after it.
					delay = 0;
					transparent = -1;
				} else {
					return 1;
				}
			}
		} catch (Exception e) {
			return 1;
		}
		return frames.size() > 0 ? 0 : 1;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Image getFrame(int i) {
		return (Image) frames.elementAt(i);
	}

	/**
	 * The delay of a frame in milliseconds.
	 */
	public int getDelay(int i) {
		return ((Integer) delays.elementAt(i)).intValue();
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private int readShort() throws IOException {
		// Little-endian: bytes 0x2C, 0x01 give 0x012C = 300.
		return read() | (read() << 8);
	}

	private int[] readColors(int count) throws IOException {
		// The table always has 256 entries, so any byte index stays in range even when fewer
		// colours are read; unread slots stay 0, which is fully transparent black.
		int[] colors = new int[256];
		for (int i = 0; i < count; i++) {
			colors[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
		}
		return colors;
	}

	private byte[] readBlocks() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int size;
		while ((size = read()) > 0) {
			for (int i = 0; i < size; i++) {
				out.write(read());
			}
		}
		return out.toByteArray();
	}

	/**
	 * LZW-decodes the colour indices of one image.
	 */
	private byte[] decode(int count) throws IOException {
		// With a minimum code size of 2, clear is 4, end-of-information is 5, the first free code
		// is 6, and codes start 3 bits wide.
		int minSize = read();
		byte[] data = readBlocks();
		byte[] out = new byte[count];
		int clear = 1 << minSize;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int size = minSize + 1;
		int next = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int pos = 0;
		int n = 0;
		while (n < count) {
			// Codes are packed least-significant bit first. Bytes are shifted into datum until a
			// whole code is there, and running out of data ends the image early.
			while (bits < size && pos < data.length) {
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			if (bits < size) {
				break;
			}
			int code = datum & ((1 << size) - 1);
			datum >>= size;
			bits -= size;
			if (code == clear) {
				size = minSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			if (old == -1) {
				out[n++] = suffix[code];
				old = code;
				first = code;
				continue;
			}
			int current = code;
			int top = 0;
			// A code not yet in the table stands for the previous string plus that string's first
			// byte, so that byte is pushed first and old's chain is walked instead.
			if (code >= next) {
				stack[top++] = (byte) first;
				code = old;
			}
			// Follows the prefix chain back to a root code, pushing suffixes, so the stack holds
			// the string in reverse.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			if (next < 4096) {
				prefix[next] = old;
				suffix[next] = (byte) first;
				next++;
				// The width grows by one bit once the table fills the current width, up to 12
				// bits; at 4096 entries nothing more is added until a clear code.
				if (next == (1 << size) && size < 12) {
					size++;
				}
			}
			old = current;
			// Popping restores the string's order; bytes beyond count are dropped.
			while (top > 0 && n < count) {
				out[n++] = stack[--top];
			}
		}
		return out;
	}
}
