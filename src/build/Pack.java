import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Packs every file of a folder into the resource pack that RacerGame.loadResourceIndex and
 * readResource read: the index "reshd" (entry count, chunk size, then name, size, file number and
 * offset of each entry, every value ending in CR LF) and the data files "res0", "res1", ..., each
 * holding chunk-size bytes of the entries laid end to end.
 *
 * Usage: java Pack.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class Pack {

	static final int CHUNK_SIZE = 16384;

	public static void main(String[] args) throws IOException {
		File[] files = new File(args[0]).listFiles(File::isFile);
		Arrays.sort(files);
		File out = new File(args[1]);
		out.mkdirs();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		line(index, files.length);
		line(index, CHUNK_SIZE);
		for (File file : files) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			line(index, file.getName());
			line(index, bytes.length);
			line(index, data.size() / CHUNK_SIZE);
			line(index, data.size() % CHUNK_SIZE);
			data.write(bytes);
		}
		write(new File(out, "reshd"), index.toByteArray(), 0, index.size());
		byte[] all = data.toByteArray();
		for (int n = 0; n * CHUNK_SIZE < all.length; n++) {
			write(new File(out, "res" + n), all, n * CHUNK_SIZE, Math.min(CHUNK_SIZE, all.length - n * CHUNK_SIZE));
		}
		System.out.println("Packed " + files.length + " resources into " + out);
	}

	static void line(ByteArrayOutputStream out, Object value) throws IOException {
		out.write((value + "\r\n").getBytes("ISO-8859-1"));
	}

	static void write(File file, byte[] bytes, int offset, int length) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes, offset, length);
		}
	}
}
