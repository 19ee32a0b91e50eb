package com.cyrotro.picplaypost.gifhandler;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {
	/**
	 * File read status: No errors.
	 */
	public static final int STATUS_OK = 0;

	/**
	 * File read status: Error decoding file (may be partially decoded)
	 */
	public static final int STATUS_FORMAT_ERROR = 1;

	/**
	 * File read status: Unable to open source.
	 */
	public static final int STATUS_OPEN_ERROR = 2;

	protected InputStream inputStream;
	protected int status;

	protected int frameCount;
	protected int screenWidth;
	protected int screenHeight;


	protected boolean hasGlobalColorTable;
	protected int[] globalColorTable; 
	protected int globalColorTableSize; 
	protected int[] localColorTable; 
	protected int[] activeColorTable;
	protected int backgroundIndex; 
	protected int backgroundColor; 
	protected int previousBackgroundColor; 
	protected int pixelAspectRatio; 

	protected boolean hasLocalColorTable; 
	protected boolean interlaced; 
	protected int localColorTableSize; 
	protected int frameX; 
	protected int frameY; 
	protected int frameWidth; 
	protected int frameHeight; 
	protected int previousX; 
	protected int previousY; 
	protected int previousWidth; 
	protected int previousHeight; 

	protected Bitmap currentBitmap; 
	protected Bitmap previousBitmap;
	protected byte[] pixelIndices; 

	protected int loopCount = 1; 
	protected byte[] blockBuffer = new byte[256]; 
	protected int blockSize = 0; 

	protected int disposalMethod = 0; 
	protected int previousDisposal = 0; 
	protected boolean hasTransparency = false; 
	protected int frameDelay = 0;
	protected int transparentIndex; 

	protected Vector<GifFrame> frames; 
	protected Vector<Bitmap> bitmaps = new Vector<Bitmap>(); 

	protected short[] prefixTable;
	protected byte[] suffixTable;
	protected byte[] pixelStack;

	public int getDelay(int n) {
		frameDelay = -1;
		if ((n >= 0) && (n < frameCount)) {
			frameDelay = frames.elementAt(n).delay;
		}
		return frameDelay;
	}

	public int getFrameCount() {
		return frameCount;
	}

	protected void renderFrame() {

		int pass = 1;
		int inc = 8;
		int iline = 0;

		int[] rasterArray = new int[screenWidth * screenHeight];
		if (previousDisposal > 0) {
			if (previousDisposal == 3) {
				// Restore to previous.
				int n = (frameCount - 2);
				if (n > 0) {
					previousBitmap = getFrame(n - 1);
				} else {
					previousBitmap = null;
				}
			}
			if (previousBitmap != null) {
				previousBitmap.getPixels(rasterArray, 0, screenWidth, 0, 0, screenWidth, screenHeight);
				// Clear previous frame area to transparent color.
				if (previousDisposal == 2) {
					int c = 0;
					if (!hasTransparency) {
						c = previousBackgroundColor;
					}
					for (int i2 = 0; i2 < previousHeight; i2++) {
						int y = previousY + i2;
						if (y >= screenHeight) {
							break;
						}
						int n1 = y * screenWidth + previousX;
						int n2 = n1 + previousWidth;
						int rowEnd = (y + 1) * screenWidth;
						if (n2 > rowEnd) {
							n2 = rowEnd;
						}
						for (int k = n1; k < n2; k++) {
							rasterArray[k] = c;
						}
					}
				}
			}
		}

		// Decode pixels.
		for (int i = 0; i < frameHeight; i++) {
			int line = i;
			if (interlaced) { 
				if (iline >= frameHeight) {
					pass++;
					switch (pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
						break;
					default:
						break;
					}
				}
				line = iline;
				iline += inc;
			}
			line += frameY;
			if (line >= 0 && line < screenHeight) {
				int k = line * screenWidth;
				int dx = k + frameX; 
				int dlim = dx + frameWidth; 
				if ((k + screenWidth) < dlim) {
					dlim = k + screenWidth; 
				}
				int sx = i * frameWidth;
				// Start of line in source.
				while (dx < dlim) {
					byte index = pixelIndices[sx++];
					int rgb = activeColorTable[(int)index & 0xff];
					if (rgb != 0) {
						rasterArray[dx] = rgb;
					}
					dx++;
				}
			}
		}
		currentBitmap = Bitmap.createBitmap(rasterArray, screenWidth, screenHeight, Bitmap.Config.ARGB_4444);

	}

	/**
	 * Gets the image from the given frame number.
	 * 
	 * @param n
	 *            Frame number.
	 * @return Bitmap representation of frame.
	 */
	public Bitmap getFrame(int n) {
		Bitmap im = null;
		if (frameCount <= 0) {
			return null;
		}
		n = n % frameCount;
		im = frames.elementAt(n).bitmap;
		return im;
	}

	/**
	 * Decodes GIF streaming data obtained from the given input stream.
	 * 
	 * @param is
	 *            Stream containing GIF data. The stream is closed afterwards.
	 * @return Read status code returns STATUS_OK if stream was decoded without
	 *           errors or an error code otherwise.
	 */
	public int decode(InputStream is) {
		reset();
		if (is != null) {
			inputStream = is;
			readHeader();
			if (!hasError()) {
				readContents();
				if (frameCount < 0) {
					status = STATUS_FORMAT_ERROR;
				}
			}
		} else {
			status = STATUS_OPEN_ERROR;
		}
		try {
			is.close();
		} catch (Exception e) {
		}
		return status;
	}

	protected void decodeLzw() {




		int nullCode = -1;
		int npix = frameWidth * frameHeight;
		int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i, datum, data_size, first, top, bi, pi;

		if ((pixelIndices == null) || (pixelIndices.length < npix)) {
			pixelIndices = new byte[npix]; 
		}
		if (prefixTable == null) {
			prefixTable = new short[4096]; 
		}
		if (suffixTable == null) {
			suffixTable = new byte[4096];
		}
		if (pixelStack == null) {
			pixelStack = new byte[4097];
		}

		// Initalize GIF data stream decoder.
		data_size = readByte();
		if (data_size < 0 || data_size > 11) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		clear = 1 << data_size;
		end_of_information = clear + 1;
		available = clear + 2;
		old_code = nullCode;
		code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;
		for (code = 0; code < clear; code++) {
			prefixTable[code] = 0;
			suffixTable[code] = (byte) code;
		}



		// Decode GIF pixel stream.
		datum = bits = count = first = top = pi = bi = 0;
		for (i = 0; i < npix;) {
			if (top == 0) {
				if (bits < code_size) {
					// Load bytes until there are enough bits for a code.
					if (count == 0) {
						// Read a new data block.
						count = readBlock();
						if (count <= 0) {
							break;
						}
						bi = 0;
					}
					datum += (((int) blockBuffer[bi]) & 0xff) << bits;
					bits += 8;
					bi++;
					count--;
					continue;
				}
				// Get the next code.
				code = datum & code_mask;
				datum >>= code_size;
				bits -= code_size;
				// Interpret the code
				if ((code > available) || (code == end_of_information)) {
					break;
				}
				if (code == clear) {
					// Reset decoder.
					code_size = data_size + 1;
					code_mask = (1 << code_size) - 1;
					available = clear + 2;
					old_code = nullCode;
					continue;
				}
				if (old_code == nullCode) {
					pixelStack[top++] = suffixTable[code];
					old_code = code;
					first = code;
					continue;
				}
				in_code = code;
				if (code == available) {
					pixelStack[top++] = (byte) first;
					code = old_code;
				}
				while (code > clear) {
					pixelStack[top++] = suffixTable[code];
					code = prefixTable[code];
				}
				first = ((int) suffixTable[code]) & 0xff;
				// Add a new string to the string table,
				if (available >= 4096) {
					break;
				}
				pixelStack[top++] = (byte) first;
				prefixTable[available] = (short) old_code;
				suffixTable[available] = (byte) first;
				available++;
				if (((available & code_mask) == 0) && (available < 4096)) {
					code_size++;
					code_mask += available;
				}
				old_code = in_code;
			}
			// Pop a pixel off the pixel stack.
			top--;
			pixelIndices[pi++] = pixelStack[top];
			i++;
		}
		for (i = pi; i < npix; i++) {
			pixelIndices[i] = 0;
		}
	}

	/**
	 * Returns true if an error was encountered during reading/decoding
	 */
	protected boolean hasError() {
		return status != STATUS_OK;
	}

	/**
	 * Initializes or re-initializes reader
	 */
	protected void reset() {
		status = STATUS_OK;
		frameCount = 0;
		frames = new Vector<GifFrame>();
		globalColorTable = null;
		localColorTable = null;
	}

	/**
	 * Reads a single byte from the input stream.
	 */
	protected int readByte() {
		int curByte = 0;
		try {
			curByte = inputStream.read();
		} catch (Exception e) {
			status = STATUS_FORMAT_ERROR;
		}
		return curByte;
	}

	/**
	 * Reads next variable length block from input.
	 * 
	 * @return number of bytes stored in "buffer"
	 */
	protected int readBlock() {
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			n = readBytes(blockBuffer, blockSize);

			if (n < blockSize) {
				status = STATUS_FORMAT_ERROR;
			}
		}
		return n;
	}

	/**
	 * Reads up to length bytes into dest, as many reads as that takes, stopping early at the end
	 * of the input or on a read error.
	 * 
	 * @return number of bytes stored in dest
	 */
	private int readBytes(byte[] dest, int length) {
		int n = 0;
		try {
			int count = 0;
			while (n < length) {
				count = inputStream.read(dest, n, length - n);
				if (count == -1) {
					break;
				}
				n += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return n;
	}

	/**
	 * Reads color table as 256 RGB integer values
	 * 
	 * @param ncolors
	 *            int number of colors to read
	 * @return int array containing 256 colors (packed ARGB with full alpha)
	 */
	protected int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = readBytes(c, nbytes);
		if (n < nbytes) {
			status = STATUS_FORMAT_ERROR;
		} else {
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = ((int) c[j++]) & 0xff;
				int g = ((int) c[j++]) & 0xff;
				int b = ((int) c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return tab;
	}

	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	protected void readContents() {
		// read GIF file content blocks
		boolean done = false;
		while (!(done || hasError())) {
			int code = readByte();
			switch (code) {

			case 0x2C: // image separator
				readFrame();
				break;

			case 0x21: // extension
				code = readByte();
				switch (code) {
				case 0xf9: // graphics control extension
					readGraphicControl();
					break;

				case 0xff: // application extension
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app += (char) blockBuffer[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						readLoopExtension();
					} else {
						skipBlock(); // don't care
					}
					break;

				case 0xfe:// comment extension
					skipBlock();
					break;

				case 0x01:// plain text extension
					skipBlock();
					break;

				default: // uninteresting extension
					skipBlock();
				}
				break;

			case 0x3b: // terminator
				done = true;
				break;

			default:
				status = STATUS_FORMAT_ERROR;

			}
		}
	}

	/**
	 * Reads Graphics Control Extension values
	 */
	protected void readGraphicControl() {
		readByte(); // block size
		int packed = readByte(); // packed fields
		disposalMethod = (packed & 0x1c) >> 2; // disposal method
		if (disposalMethod == 0) {
			disposalMethod = 1; // elect to keep old image if discretionary
		}
		hasTransparency = (packed & 1) != 0;
		frameDelay = readShort() * 10; 
		transparentIndex = readByte(); 
		readByte(); 

	}

	/**
	 * Reads GIF file header information.
	 */
	protected void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		if (!id.startsWith("GIF")) {
			status = STATUS_FORMAT_ERROR;
			return;
		}

		readLogicalScreen();
		if (screenWidth <= 0 || screenHeight <= 0
				|| (long) screenWidth * screenHeight > Integer.MAX_VALUE) {
			status = STATUS_FORMAT_ERROR;
			return;
		}
		if (hasGlobalColorTable && !hasError()) {
			globalColorTable = readColorTable(globalColorTableSize);
			if (globalColorTable != null && backgroundIndex >= 0
					&& backgroundIndex < globalColorTable.length) {
				backgroundColor = globalColorTable[backgroundIndex];
			}
		}

	}

	/**
	 * Reads next frame image
	 */
	protected void readFrame() {
		frameX = readShort(); 
		frameY = readShort(); 
		frameWidth = readShort();
		frameHeight = readShort();
		if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0
				|| (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
			status = STATUS_FORMAT_ERROR;
		}
		int packed = readByte();
		hasLocalColorTable = (packed & 0x80) != 0; 
		localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);
		interlaced = (packed & 0x40) != 0; 


		if (hasLocalColorTable) {
			localColorTable = readColorTable(localColorTableSize);
			activeColorTable = localColorTable;
		} else {
			activeColorTable = globalColorTable;
			if (backgroundIndex == transparentIndex) {
				backgroundColor = 0;
			}
		}
		if (activeColorTable == null) {
			status = STATUS_FORMAT_ERROR; 
		}
		int save = 0;
		if (hasTransparency && !hasError()) {
			if (transparentIndex < 0 || transparentIndex >= activeColorTable.length) {
				status = STATUS_FORMAT_ERROR;
			} else {
				save = activeColorTable[transparentIndex];
				activeColorTable[transparentIndex] = 0; // set transparent color if
				// specified
			}
		}
		if (!hasError()) {

			decodeLzw();


			skipBlock(); 
			if (!hasError()) {


				frameCount++;
				try {
					currentBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_4444);
					renderFrame();
				} catch (OutOfMemoryError e) {
					frameCount--;
					status = STATUS_FORMAT_ERROR;
					return;
				}
				frames.addElement(new GifFrame(currentBitmap, frameDelay));
				bitmaps.add(currentBitmap); 
				if (hasTransparency) {
					activeColorTable[transparentIndex] = save;
				}
				resetFrameState();

			}
		}

	}

	/**
	 * Reads Logical Screen Descriptor
	 */
	protected void readLogicalScreen() {
		screenWidth = readShort(); // logical screen size
		screenHeight = readShort();
		int packed = readByte();
		hasGlobalColorTable = (packed & 0x80) != 0;
		globalColorTableSize = 2 << (packed & 7);
		backgroundIndex = readByte();
		pixelAspectRatio = readByte();

	}

	/**
	 * Reads Netscape extension to obtain iteration count
	 */
	protected void readLoopExtension() {
		do {
			readBlock();
			if (blockBuffer[0] == 1) {
				loopCount = (((int) blockBuffer[1]) & 0xff)
						| ((((int) blockBuffer[2]) & 0xff) << 8);
			}
		} while ((blockSize > 0) && !hasError());

	}

	/**
	 * Reads next 16-bit value, LSB first
	 */
	protected int readShort() {
		int value = readByte() | (readByte() << 8);
		return value;
	}

	/**
	 * Resets frame state for reading next image.
	 */
	protected void resetFrameState() {
		previousDisposal = disposalMethod; 
		previousX = frameX;
		previousY = frameY;
		previousWidth = frameWidth;
		previousHeight = frameHeight;
		previousBitmap = currentBitmap;
		previousBackgroundColor = backgroundColor; 

		disposalMethod = 0;
		hasTransparency = false;
		frameDelay = 0;
		localColorTable = null;
	}

	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	protected void skipBlock() {
		do {
			readBlock();
		} while ((blockSize > 0)
				&& !hasError());
	}

	static class GifFrame {
		public GifFrame(Bitmap im, int del) {
			bitmap = im;
			delay = del <= 0 ? 100 : del;
		}

		public Bitmap bitmap; 
		public int delay; 
	}

}
