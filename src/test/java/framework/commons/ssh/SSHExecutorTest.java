package framework.commons.ssh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSHExecutorTest {

	private static final String HOST = "127.0.0.1";
	private static SshServer server;

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost(HOST);
		// Port 0 lets the system pick a free port; the tests read it back with getPort after
		// start.
		server.setPort(0);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
		hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
		server.setKeyPairProvider(hostKey);
		// key exchanges that the client knows
		server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex, BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
		// Only app with secret may log in, so any other password is refused.
		server.setPasswordAuthenticator((username, password, session) -> "app".equals(username) && "secret".equals(password));
		// commands run through a shell, so that && works
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(
				(channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)).build());
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void runsJoinedCommandsOnARegisteredServer() {
		SSHServer registered = SSHExecutor.registerServer("command-test", HOST, server.getPort(), "app", "secret");
		// Registering the same key again returns the first SSHServer, so the other password is not
		// used.
		assertSame(registered, SSHExecutor.registerServer("command-test", HOST, server.getPort(), "app", "other"));
		SSHExecutor executor = new SSHExecutor("command-test");

		// The three commands run together; both echoes succeed, so the run reaches exit 3 and
		// failure() is true.
		ExecResult result = executor.execCommand("echo a", "echo b >&2", "exit 3");
		assertEquals("a\n", result.getStdout());
		assertEquals("b\n", result.getStderr());
		assertTrue(result.failure());
		// Exit status 0 is the only result that is not a failure.
		assertFalse(executor.execCommand("echo ok").failure());
		// Called after the executor's last use.
		executor.destory();

		try {
			// An unregistered key makes the constructor throw IllegalAccessError, which is an
			// Error and not an Exception.
			new SSHExecutor("unknown");
			fail("an unknown key has no server");
		} catch (IllegalAccessError expected) {
		}
	}

	@Test
	public void wrongPasswordFails() {
		SSHServer wrong = new SSHServer("wrong-password", HOST, server.getPort(), "app", "wrong");
		// The static execCommand takes the server directly, without registering it; the refused
		// login leaves stdout null and no exit status, so failure() is true.
		ExecResult result = SSHExecutor.execCommand(wrong, "echo a");

		assertTrue(result.failure());
		assertNull(result.getStdout());
		// upload reports the refused login through the same failure result.
		assertTrue(new SSHExecutor(wrong).upload(new byte[1], "x.txt", folder.getRoot().getPath()).failure());
	}

	@Test
	public void uploadsBytesAsAFile() throws Exception {
		File directory = folder.newFolder();
		byte[] data = "hello\n".getBytes("UTF-8");

		// This constructor takes a key together with the connection settings instead of looking up
		// a registered key.
		SSHExecutor executor = new SSHExecutor("upload-test", HOST, server.getPort(), "app", "secret");
		assertFalse(executor.upload(data, "x.txt", directory.getAbsolutePath()).failure());
		executor.destory();

		// The server runs on this machine, so the uploaded file can be read straight from the
		// temporary folder.
		assertArrayEquals(data, Files.readAllBytes(new File(directory, "x.txt").toPath()));
	}
}
