/*
 * Exposes three listing operations, for a local directory, an FTP server and an SFTP server, each
 * returning the paths of regular files directly inside one directory, optionally filtered by a
 * regex that may match anywhere in the file name. Every operation first turns backslashes into
 * forward slashes, then lists entries, skips directories, applies the shared matchesRegex helper
 * and collects the paths into an array. The remote operations take host and credentials as
 * parameters, open a connection on each call and close it in a finally block. Failures reach the
 * caller as IllegalArgumentException, mostly wrapping the cause.
 */
package mule.extension.Demo.internal;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */

public class ListFilePathsOperations {

  /**
   * Returns absolute paths with forward slashes; subdirectories are neither returned nor searched.
   */
  @MediaType(value = "*/*", strict = false)
  @Summary("Provides the path of the files in the given directory.")
  public String[] getFilePath(@Alias("directoryPath") String directoryPath,
                             @Optional @Alias("regex") String regex) throws IllegalArgumentException {
    // A Windows-style path such as C:\data reaches File as C:/data.
    directoryPath = directoryPath.replace("\\", "/");
    System.out.println("========= PATH: " + directoryPath + " REGEX: " + regex);
    try {
      File directory = new File(directoryPath);

      // The outer catch rewraps this, so callers see the generic fetch error with this message as
      // its cause.
      if (!directory.exists() || !directory.isDirectory()) {
        throw new IllegalArgumentException("Invalid file path: " + directoryPath);
      }

      // listFiles returns null on an I/O error, which the null check turns into an empty result
      // rather than a failure.
      File[] files = directory.listFiles();

      List<String> filePaths = new ArrayList<>();
      if (files != null) {
        Pattern pattern = null;
        // A null or empty regex leaves pattern null, which accepts every file.
        if (regex != null && !regex.isEmpty()) {
          try {
            pattern = Pattern.compile(regex);
          } catch (Exception e) {
            throw new IllegalArgumentException("Invalid regex pattern: " + regex, e);
          }
        }
        for (File file : files) {
          if (file.isFile()) {
            String filePath = file.getAbsolutePath().replace("\\", "/");
            // Only the bare name is tested, so a pattern written against the directory part of a
            // path never matches.
            if (pattern == null || matchesRegex(file.getName(), pattern)) {
              filePaths.add(filePath);
            }
          }
        }
      }

      return filePaths.toArray(new String[0]);
    } catch (Exception e) {
      // Catches everything, including the IllegalArgumentExceptions thrown above, and wraps it
      // once more.
      throw new IllegalArgumentException("Error fetching file names", e);
    }
  }


  @Summary("Provides the path of the files in the given FTP server directory.")
  @MediaType(value = "*/*", strict = false)
  public String[] getFilePathsFromFtp(@Alias("directoryPath") String directoryPath,
                                      @Optional @Alias("regex") String regex,
                                      @Alias("Host") String host,
                                      @Alias("Port") int port,
                                      @Alias("Username") String username,
                                      @Alias("password") @Password String password,
                                      @Optional(defaultValue = "8000") @Alias("Timeout") int timeoutMillis) throws IllegalArgumentException {
    directoryPath = directoryPath.replace("\\", "/");

    FTPClient ftpClient = new FTPClient();
    System.out.println("========= PATH: " + directoryPath + " REGEX: " + regex);
    try {

      // Set before connect because it bounds opening the control connection; it does not limit
      // later listing calls.
      ftpClient.setConnectTimeout(timeoutMillis);
      ftpClient.connect(host, port);
      if (!ftpClient.login(username, password)) {
        throw new IllegalArgumentException("FTP login failed for user: " + username);
      }
      // Passive mode is set after login and before any listing, so the data transfers for
      // listFiles use client-initiated connections.
      ftpClient.enterLocalPassiveMode();

      System.out.println("Current working directory: " + ftpClient.printWorkingDirectory());

      System.out.println("Listing files and directories in the current directory:");
      // Lists the login directory for the console only; the result is not used.
      for (FTPFile file : ftpClient.listFiles()) {
        String type = file.isDirectory() ? "Directory" : "File";
        System.out.println(type + ": " + file.getName());
      }
      System.out.println("Changing directory to: " + directoryPath);
      // A relative directoryPath resolves against the login directory printed above.
      boolean changed = ftpClient.changeWorkingDirectory(directoryPath);
      if (!changed) {
        throw new IllegalArgumentException("Invalid directory path: " + directoryPath);
      }
      System.out.println("Changed directory to: " + directoryPath);


      System.out.println("Current working directory: " + ftpClient.printWorkingDirectory());


      FTPFile[] remoteFiles = ftpClient.listFiles();
      // An empty directory is an error, whereas a directory whose files all fail the regex returns
      // an empty array.
      if (remoteFiles == null || remoteFiles.length == 0) {
        throw new IllegalArgumentException("No files found in directory: " + directoryPath);
      }


      List<String> filePaths = new ArrayList<>();


      // Compiled without a guard: a bad regex surfaces as PatternSyntaxException, itself an
      // IllegalArgumentException, and the finally block still disconnects.
      Pattern pattern = (regex != null && !regex.isEmpty()) ? Pattern.compile(regex) : null;


      for (FTPFile file : remoteFiles) {
        if (file.isFile()) {
          String fileName = file.getName();

          if (pattern == null || matchesRegex(fileName, pattern)) {

            // Paths are built from the caller's string, not the server's working directory; for
            // /in/ and a.txt the join gives /in//a.txt, collapsed to /in/a.txt.
            filePaths.add((directoryPath + "/" + fileName).replace("//", "/"));
          }
        }
      }


      // Reached only on success; after an exception the finally block disconnects without logging
      // out.
      ftpClient.logout();
      ftpClient.disconnect();

      // No matches still returns an empty array; only this log line marks the case.
      if (filePaths.isEmpty()) {
        System.out.println("No files matching the regex found in directory: " + directoryPath);
      }

      return filePaths.toArray(new String[0]);

    } catch (IOException e) {
      throw new IllegalArgumentException("Error fetching file paths from FTP", e);
    } finally {
      // Also runs after the explicit disconnect above, but isConnected is then false, so nothing
      // repeats.
      if (ftpClient.isConnected()) {
        try {
          ftpClient.disconnect();
        } catch (IOException e) {
          throw new IllegalArgumentException("Error fetching file names", e);
        }
      }
    }
  }

  @MediaType(value = "*/*", strict = false)
  @Summary("Provides the path of the files in the given SFTP server directory.")
  public String[] getFilePathsFromSFTP(@Alias("directoryPath") String directoryPath,
                                       @Optional @Alias("regex") String regex,
                                       @Alias("Host") String host,
                                       @Alias("Port") int port,
                                       @Alias("Username") String username,
                                       @Alias("password") @Password String password,
                                       @Optional(defaultValue = "8000") @Alias("Timeout") int timeoutMillis) throws IllegalArgumentException {
    // timeoutMillis sets the session socket timeout, default 8000 ms.
    directoryPath = directoryPath.replace("\\", "/");
    System.out.println("========= PATH: " + directoryPath + " REGEX: " + regex);
    Session session = null;
    try {
      JSch jsch = new JSch();
      // Host keys come only from the running user's ~/.ssh/known_hosts; if that file is absent,
      // strict checking below leaves the server key unknown and session.connect throws
      // JSchException.
      File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
      if (knownHosts.isFile()) {
        jsch.setKnownHosts(knownHosts.getAbsolutePath());
      }
      session = jsch.getSession(username, host, port);
      session.setPassword(password);
      session.setConfig("StrictHostKeyChecking", "yes");
      session.setTimeout(timeoutMillis);
      session.connect();

      Channel channel = session.openChannel("sftp");
      channel.connect();
      ChannelSftp sftpChannel = (ChannelSftp) channel;

      // A missing path makes cd throw SftpException, which becomes the wrapped
      // IllegalArgumentException below.
      sftpChannel.cd(directoryPath);

      // Listing "." after cd yields bare names, which is why full paths are rebuilt from
      // directoryPath below.
      Vector<ChannelSftp.LsEntry> files = sftpChannel.ls(".");
      List<String> filePaths = new ArrayList<>();
      Pattern pattern = (regex != null && !regex.isEmpty()) ? Pattern.compile(regex) : null;

      for (ChannelSftp.LsEntry entry : files) {
        // Only directories are skipped, including any . and .. entries; every other entry type is
        // kept.
        if (!entry.getAttrs().isDir()) {
          String fileName = entry.getFilename();
          if (pattern == null || matchesRegex(fileName, pattern)) {
            filePaths.add((directoryPath + "/" + fileName).replace("//", "/"));
          }
        }
      }
      // Only the channel closes here; the session closes in finally.
      sftpChannel.disconnect();

      return filePaths.toArray(new String[0]);
    } catch (JSchException | SftpException e) {
      // A PatternSyntaxException from a bad regex is not caught here and propagates unchanged.
      throw new IllegalArgumentException("Error fetching file paths from SFTP", e);
    } finally {
      // Disconnecting the session also closes its channel, including after an early throw.
      if (session != null) {
        session.disconnect();
      }
    }
  }

  /**
   * Uses find, so the pattern may match anywhere in the name: csv accepts report.csv and also
   * data.csv.bak, while ^ and $ force a whole-name match.
   */
  private static boolean matchesRegex(String fileName, Pattern pattern) {
    Matcher matcher = pattern.matcher(fileName);
    return matcher.find();
  }

  
  
}
