/*
 * These tests run the list operations through ListFilePathsHost.invoke and create without going
 * through main. They cover a temporary local directory, a MockFtpServer in-memory FTP server and
 * an embedded Apache SSHD SFTP server on the loopback address. Each remote test starts its server
 * on a free port, passes that port as a parameter and stops the server in finally. Besides the
 * matching paths, the tests check the IllegalArgumentException raised for a missing directory, a
 * bad regex, an empty directory or an unknown host.
 */
package mule.extension.Demo.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

class ListFilePathsTest {

  @TempDir
  Path dir;

  /**
   * The helper takes alternating keys and values and expects an even count. Values stay objects
   * such as Path or Integer, and the host turns them into strings.
   */
  private static Map<String, Object> values(Object... pairs) {
    Map<String, Object> values = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      values.put((String) pairs[i], pairs[i + 1]);
    }
    return values;
  }

  @Test
  void getFilePathListsTheFilesOfALocalDirectory() throws Throwable {
    Files.createFile(dir.resolve("a.csv"));
    Files.createFile(dir.resolve("b.txt"));
    Files.createDirectory(dir.resolve("sub"));
    // The expected path uses forward slashes on any operating system, because the assertion
    // compares against the operation's output in that form.
    String a = dir.resolve("a.csv").toAbsolutePath().toString().replace("\\", "/");

    // The regex "csv" matches a.csv but not b.txt. The sub directory never appears, as the
    // unfiltered call below expects exactly two files.
    assertArrayEquals(new String[] {a}, (String[]) ListFilePathsHost.invoke("getFilePath", values("directoryPath", dir, "regex", "csv")));
    String[] all = (String[]) ListFilePathsHost.invoke("getFilePath", values("directoryPath", dir));
    // Sorting makes the comparison independent of the order in which the directory is listed.
    Arrays.sort(all);
    assertArrayEquals(new String[] {a, a.replace("a.csv", "b.txt")}, all);
    // A missing directory and the unclosed regex "[" must both be reported as
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ListFilePathsHost.invoke("getFilePath", values("directoryPath", dir.resolve("missing"))));
    assertThrows(IllegalArgumentException.class, () -> ListFilePathsHost.invoke("getFilePath", values("directoryPath", dir, "regex", "[")));
  }

  @Test
  void getFilePathsFromFtpListsARemoteDirectory() throws Throwable {
    FakeFtpServer server = new FakeFtpServer();
    // Port 0 lets the server pick a free port, which getServerControlPort returns after start.
    server.setServerControlPort(0);
    server.addUserAccount(new UserAccount("u", "p", "/"));
    UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
    fileSystem.add(new FileEntry("/in/a.csv"));
    fileSystem.add(new FileEntry("/in/b.txt"));
    // The /empty directory exists but holds no files, so it reaches the "No files found" message
    // rather than "Invalid directory path".
    fileSystem.add(new DirectoryEntry("/empty"));
    server.setFileSystem(fileSystem);
    server.start();
    try {
      // These keys must match the operation's @Alias values exactly, including case, because
      // invoke looks parameters up by alias.
      Map<String, Object> values = values("directoryPath", "/in/", "regex", "csv", "Host", "127.0.0.1",
          "Port", server.getServerControlPort(), "Username", "u", "password", "p");
      // Even with a trailing slash on the directory, the expected path contains a single slash
      // before the file name.
      assertArrayEquals(new String[] {"/in/a.csv"}, (String[]) ListFilePathsHost.invoke("getFilePathsFromFtp", values));
      values.put("directoryPath", "/missing");
      assertTrue(assertThrows(IllegalArgumentException.class, () -> ListFilePathsHost.invoke("getFilePathsFromFtp", values))
          .getMessage().startsWith("Invalid directory path"));
      values.put("directoryPath", "/empty");
      assertTrue(assertThrows(IllegalArgumentException.class, () -> ListFilePathsHost.invoke("getFilePathsFromFtp", values))
          .getMessage().startsWith("No files found"));
    } finally {
      server.stop();
    }
  }

  @Test
  void getFilePathsFromSftpListsAKnownHostOnly() throws Throwable {
    Files.createDirectories(dir.resolve("root/in"));
    Files.createFile(dir.resolve("root/in/a.csv"));
    Files.createFile(dir.resolve("root/in/b.txt"));
    // The server uses a generated host key, accepts only u with p, serves SFTP, and maps "/" to
    // root, so "/in" is root/in.
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((username, password, session) -> "u".equals(username) && "p".equals(password));
    server.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("root")));
    server.start();
    // user.home is saved because it is a JVM-wide property and is restored in finally.
    String home = System.getProperty("user.home");
    try {
      // Pointing user.home at the temporary directory makes the operation look for known_hosts
      // under dir/.ssh.
      System.setProperty("user.home", dir.toString());
      Map<String, Object> values = values("directoryPath", "/in", "regex", "csv", "Host", "127.0.0.1",
          "Port", server.getPort(), "Username", "u", "password", "p");
      // Before known_hosts exists, the server's key is unknown and the call must fail.
      assertThrows(IllegalArgumentException.class, () -> ListFilePathsHost.invoke("getFilePathsFromSFTP", values));

      Files.createDirectory(dir.resolve(".ssh"));
      // The entry uses the "[host]:port" form for a non-default port, followed by the server's
      // public key in OpenSSH text produced by PublicKeyEntry.toString.
      Files.writeString(dir.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + server.getPort() + " "
          + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
      assertArrayEquals(new String[] {"/in/a.csv"}, (String[]) ListFilePathsHost.invoke("getFilePathsFromSFTP", values));
      values.put("directoryPath", "/missing");
      assertThrows(IllegalArgumentException.class, () -> ListFilePathsHost.invoke("getFilePathsFromSFTP", values));
      // The loop polls up to 50 times at 100 ms each, about 5 seconds, so the check below confirms
      // that the session was closed even after the failing call.
      for (int i = 0; i < 50 && !server.getActiveSessions().isEmpty(); i++) {
        Thread.sleep(100);
      }
      assertTrue(server.getActiveSessions().isEmpty());
    } finally {
      System.setProperty("user.home", home);
      server.stop();
    }
  }

  @Test
  void connectionProviderConnectsValidatesAndDisconnects() throws Exception {
    // create sets the provider's @Parameter fields by field name, and "7" becomes an int only if
    // that field is declared int.
    ListFilePathsConnectionProvider provider = (ListFilePathsConnectionProvider) ListFilePathsHost.create(
        ListFilePathsConnectionProvider.class, Map.of("requiredParameter", "srv", "optionalParameter", "7"));
    ListFilePathsConnection connection = provider.connect();

    // An id of "srv:7" shows the connection joining the two parameters with a colon.
    assertEquals("srv:7", connection.getId());
    assertTrue(provider.validate(connection).isValid());
    provider.disconnect(connection);
  }
}
