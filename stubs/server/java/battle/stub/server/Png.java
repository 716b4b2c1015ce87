/*
 * Stand-in for the game's server: the plain placeholder images it serves for every image path it
 * hands out (a solid colour PNG, built by hand).
 */
package battle.stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Solid colour PNG images.
 */
public final class Png {

	private Png() {
	}

	/**
	 * A size x size PNG filled with the RGB colour (0xRRGGBB).
	 */
	public static byte[] solid(int rgb, int size) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + size * 3];
			for (int x = 0; x < size; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < size; y++) {
				z.write(row);
			}
			z.close();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			byte[] ihdr = new byte[13];
			putInt(ihdr, 0, size);
			putInt(ihdr, 4, size);
			ihdr[8] = 8;
			ihdr[9] = 2;
			chunk(out, "IHDR", ihdr);
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A colour of its own for each name, kept away from black and white.
	 */
	public static int colourFor(String name) {
		int h = name.hashCode() * 0x9E3779B1;
		int r = 0x30 + ((h >>> 24) & 0xff) * 0xa0 / 0xff;
		int g = 0x30 + ((h >>> 16) & 0xff) * 0xa0 / 0xff;
		int b = 0x30 + ((h >>> 8) & 0xff) * 0xa0 / 0xff;
		return (r << 16) | (g << 8) | b;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] len = new byte[4];
		putInt(len, 0, data.length);
		out.write(len, 0, 4);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = new byte[4];
		putInt(c, 0, (int) crc.getValue());
		out.write(c, 0, 4);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
