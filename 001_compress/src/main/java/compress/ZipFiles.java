/*
 * Builds AES-256 password-protected zip archives from one file or from a regex-filtered list of
 * files, and extracts such archives, all through the zip4j library. Each public method is static,
 * creates its own ZipFile, and returns a map with status, description and outputPath keys.
 * Exceptions are printed and rethrown, so a caller gets a map only on success. Source files are
 * deleted only after addFiles has returned.
 */
package compress;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipFiles {

	public static Map<String, String> zipFile(String filePath, String password, String outputDirectory,
			String extension, boolean deleteAfterZip) throws Exception {
		System.out.println("==== Zipping: " + filePath);
		File file = null;
		String deletedresp = "";
		Map<String, String> response = new HashMap<String, String>();
		try {
			// Source file to be zipped
			File sourceFile = new File(filePath);

			// Output zip file path
			String fileName = sourceFile.getName();
			// The full source name is kept, so "/data/report.csv" with outputDirectory "/out" and
			// extension "zip" becomes "/out/report.csv.zip".
			String outputFilePath = outputDirectory + File.separator + fileName + "." + extension;

			// Set zip parameters
			ZipParameters zipParameters = new ZipParameters();
			// Encryption must be switched on here for the password given to ZipFile to protect the
			// entries with the AES settings below.
			zipParameters.setEncryptFiles(true);
			zipParameters.setEncryptionMethod(EncryptionMethod.AES);
			zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

			// Add files to be zipped
			List<File> filesToAdd = Arrays.asList(sourceFile);

			// Create zip file with password
			ZipFile zipFile = new ZipFile(outputFilePath, password.toCharArray());
			zipFile.addFiles(filesToAdd, zipParameters);
			// The archive File is captured here because the response built after the try block
			// reads its absolute path, and this point is reached only if addFiles succeeded.
			file = zipFile.getFile();
			System.out.println("==== File is zipped and secured at: " + file.getAbsolutePath());
			zipFile.close();
			// Deletion runs only after the archive has been written and closed, so a failed zip
			// leaves the source in place.
			if (deleteAfterZip) {
				sourceFile.delete();
				deletedresp = " and deleted from source ";
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e; // Rethrow the exception to the caller
		}
		response.put("status", "success");
		response.put("description", "Successfully zipped file at location: " + file.getAbsolutePath() + deletedresp);
		response.put("outputPath", file.getAbsolutePath());
		return response;
	}

	public static Map<String, String> zipMultipleFiles(String[] filePaths, String password, String outputDirectory,
			String outputFolder, String regex, String extension, boolean deleteAfterZip) throws Exception {
		System.out.println("==== Zipping " + filePaths.length + " files...");
		File zipFile = null;
		int fileCount = 0;
		String deletedresp = "";
		Map<String, String> response = new HashMap<String, String>();
		try {
			// Set zip parameters
			ZipParameters zipParameters = new ZipParameters();
			zipParameters.setEncryptFiles(true);
			zipParameters.setEncryptionMethod(EncryptionMethod.AES);
			zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

			// Add files to be zipped
			List<File> filesToAdd = new ArrayList<>();

			// Compile the regular expression
			Pattern pattern = regex != null && !regex.isEmpty() ? Pattern.compile(regex) : null;

			// With no pattern every path is kept; otherwise the pattern is tested against the bare
			// file name, not the directory part.
			for (String fileName : filePaths) {
				File sourceFile = new File(fileName);
				if (pattern != null) {
					if (matchesRegex(sourceFile.getName(), pattern)) {
						filesToAdd.add(sourceFile);
					}
				} else {
					filesToAdd.add(sourceFile);
				}
			}

			// Create zip file with password
			zipFile = new File(outputDirectory + File.separator + outputFolder + "." + extension);
			// The archive name comes from outputFolder rather than from any source file, e.g.
			// outputDirectory "/out", outputFolder "batch" and extension "zip" give
			// "/out/batch.zip".
			ZipFile zipFileObject = new ZipFile(zipFile, password.toCharArray());
			zipFileObject.addFiles(filesToAdd, zipParameters);
			// The count reflects only the files that passed the filter, not the length of
			// filePaths.
			fileCount = filesToAdd.size();
			System.out.println("==== Files are zipped and secured at: " + zipFile.getAbsolutePath());
			if (deleteAfterZip) {
				// Only files that were filtered into the archive are deleted; paths rejected by
				// the regex are left untouched.
				for (File file : filesToAdd) {
					file.delete();
					deletedresp = " and deleted from source ";
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e; // Rethrow the exception to the caller
		}
		response.put("status", "success");
		response.put("description", "Successfully zipped total " + fileCount + " files at location: "
				+ zipFile.getAbsolutePath() + deletedresp);
		response.put("outputPath", zipFile.getAbsolutePath());
		return response;
	}

	public static Map<String, String> unzip(String zipFilePath, String password, String outputDirectory)
			throws ZipException {
		int fileCount = 0;
		Map<String, String> response = new HashMap<String, String>();
		System.out.println("==== Unzipping file...");

		try {
			// Create a ZipFile object
			ZipFile zipFile = new ZipFile(zipFilePath, password.toCharArray());

			// Extract all files to the output directory
			zipFile.extractAll(outputDirectory);

			// Print success message
			System.out.println("==== Files unzipped successfully!");

			// Count the entries in the archive
			fileCount = zipFile.getFileHeaders().size();
			// The count comes from the archive's entry headers, so directory entries are counted
			// alongside files.
			System.out.println("==== Number of files extracted: " + fileCount + " Extracted to: " + outputDirectory);

		} catch (ZipException e) {
			e.printStackTrace();
			throw e; // Rethrow the exception to the caller
		}
		response.put("status", "success");
		response.put("description", "Successfully unzipped total " + fileCount + " files from: " + zipFilePath
				+ " to location: " + outputDirectory);
		response.put("outputPath", outputDirectory);
		return response;
	}

	// Helper method to perform the regex matching
	private static boolean matchesRegex(String fileName, Pattern pattern) {
		Matcher matcher = pattern.matcher(fileName);
		// find() accepts a match anywhere in the name, so the pattern "csv" keeps "data.csv.bak";
		// anchors such as "\.csv$" are needed to test the ending.
		return matcher.find();
	}

}
