/*
 * These tests exercise the three ZipFiles operations on files written into a JUnit temporary
 * directory. Each test calls an operation and checks the returned map's outputPath and
 * description. It then reopens the archive with zip4j to check its entries, encryption and
 * contents, and checks which source files remain on disk.
 */
package compress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

class ZipFilesTest {

	@TempDir
	Path dir;

	/**
	 * Each file holds "content of " plus its name, so text extracted later can be compared with a
	 * known string.
	 */
	private Path write(String name) throws Exception {
		return Files.writeString(dir.resolve(name), "content of " + name);
	}

	@Test
	void zipFileWritesAnAesArchiveAndDeletesTheSource() throws Exception {
		Path source = write("report.csv");
		Map<String, String> response = ZipFiles.zipFile(source.toString(), "secret", dir.toString(), "zip", true);

		// The archive is expected beside the source, named after the source's full file name plus
		// "." and the extension argument: report.csv with zip gives report.csv.zip.
		Path archive = dir.resolve("report.csv.zip");
		assertEquals(archive.toFile().getAbsolutePath(), response.get("outputPath"));
		assertTrue(response.get("description").contains("deleted from source"));
		assertFalse(Files.exists(source));
		// The password is given here because extractAll below must decrypt the AES entry.
		ZipFile zip = new ZipFile(archive.toFile(), "secret".toCharArray());
		FileHeader header = zip.getFileHeader("report.csv");
		assertTrue(zip.isEncrypted());
		assertEquals(EncryptionMethod.AES, header.getEncryptionMethod());
		Path out = dir.resolve("out");
		zip.extractAll(out.toString());
		assertEquals("content of report.csv", Files.readString(out.resolve("report.csv")));
	}

	@Test
	void zipMultipleFilesZipsAndDeletesOnlyTheMatchingFiles() throws Exception {
		String[] paths = { write("a.csv").toString(), write("b.csv").toString(), write("c.txt").toString() };
		// The regex "\\.csv$" selects a.csv and b.csv but not c.txt, and with delete set to true
		// only the two matched sources must disappear.
		Map<String, String> response = ZipFiles.zipMultipleFiles(paths, "secret", dir.toString(), "bundle", "\\.csv$",
				"zip", true);

		assertTrue(response.get("description").startsWith("Successfully zipped total 2 files"));
		List<String> names = new ZipFile(response.get("outputPath")).getFileHeaders().stream()
				.map(FileHeader::getFileName).sorted().collect(Collectors.toList());
		assertEquals(List.of("a.csv", "b.csv"), names);
		assertFalse(Files.exists(dir.resolve("a.csv")));
		assertFalse(Files.exists(dir.resolve("b.csv")));
		assertTrue(Files.exists(dir.resolve("c.txt")));
	}

	@Test
	void unzipChecksThePasswordAndCountsTheArchiveEntries() throws Exception {
		String[] paths = { write("a.csv").toString(), write("b.csv").toString() };
		// With a null regex and delete false, both sources go into the archive and stay on disk.
		String archive = ZipFiles.zipMultipleFiles(paths, "secret", dir.toString(), "bundle", null, "zip", false)
				.get("outputPath");
		Path out = Files.createDirectory(dir.resolve("out"));
		// This extra file is already in the output folder, so the later count of 2 shows that
		// unzip counts the archive's entries rather than the folder's files.
		Files.writeString(out.resolve("other.txt"), "already here");

		// The wrong password must fail with zip4j's ZipException before the correct one succeeds
		// on the same archive.
		assertThrows(ZipException.class, () -> ZipFiles.unzip(archive, "wrong", out.toString()));
		Map<String, String> response = ZipFiles.unzip(archive, "secret", out.toString());

		assertTrue(response.get("description").startsWith("Successfully unzipped total 2 files"));
		assertEquals("content of b.csv", Files.readString(out.resolve("b.csv")));
	}
}
