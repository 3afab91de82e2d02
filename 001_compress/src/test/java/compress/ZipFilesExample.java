package compress;

import java.util.Arrays;
import java.util.Map;

/**
 * The library's example: calls the ZipFiles method named first with the other arguments and
 * prints the returned map, one key=value a line.
 */
public class ZipFilesExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> response;
		switch (args[0]) {
		case "zipFile":
			response = ZipFiles.zipFile(args[1], args[2], args[3], args[4], Boolean.parseBoolean(args[5]));
			break;
		case "zipMultipleFiles":
			response = ZipFiles.zipMultipleFiles(Arrays.copyOfRange(args, 7, args.length), args[1], args[2], args[3],
					args[4], args[5], Boolean.parseBoolean(args[6]));
			break;
		case "unzip":
			response = ZipFiles.unzip(args[1], args[2], args[3]);
			break;
		default:
			throw new IllegalArgumentException("Unknown method: " + args[0]);
		}
		response.forEach((key, value) -> System.out.println(key + "=" + value));
	}
}
