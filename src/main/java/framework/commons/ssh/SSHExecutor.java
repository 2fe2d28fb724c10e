/*
 * Runs shell commands and SCP uploads on a remote host over SSH with password login, using the
 * ch.ethz.ssh2 library. A static map keyed by each server's unique key holds registered SSHServer
 * entries shared by all instances, and every constructor resolves its server through that map, so
 * registering a second server under an existing key yields the first one. Each instance opens its
 * connection lazily on the first execCommand or upload call and reuses it until destory closes it.
 * The static execCommand helpers build an instance, run one command chain and then close its
 * connection.
 */
package framework.commons.ssh;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 远程执行命令工具.
 */
public class SSHExecutor {
	private static final Logger log = Logger.getLogger(SSHExecutor.class);
	/**
	 * Static, so every executor sees the same registrations; an entry stays until unregisterServer
	 * removes its key.
	 */
	private static final Map<Object, SSHServer> REGISTER_SERVERS = new HashMap<Object, SSHServer>();
	
	private SSHServer execServer;
	/**
	 * Null until connect succeeds, and set back to null by destory so that the next call dials
	 * again.
	 */
	private Connection connection;
	
	/**
	 * Only finds servers registered earlier; a null key and an unknown key both throw
	 * IllegalAccessError instead of producing an executor.
	 */
	public SSHExecutor(Object serverUniqueKey) {
		if (serverUniqueKey == null) {
			throw new IllegalAccessError("未指定执行服务器唯一标识");
		}
		
		execServer = REGISTER_SERVERS.get(serverUniqueKey);
		if (execServer == null) {
			throw new IllegalAccessError("未找到服务器唯一标识(" + serverUniqueKey + ")对应的执行服务器");
		}
	}
	
	public SSHExecutor(SSHServer execServer) {
		if (execServer == null) {
			throw new IllegalArgumentException("未指定执行服务器");
		}
		
		// When a server with the same unique key is already registered, the executor uses that
		// stored instance and not the argument.
		this.execServer = registerServer(execServer);
	}
	
	public SSHExecutor(String hostname, int port, String username, String password) {
		execServer = registerServer(hostname, port, username, password);
	}
	
	public SSHExecutor(Object uniqueKey, String hostname, int port, String username, String password) {
		execServer = registerServer(uniqueKey, hostname, port, username, password);
	}
	
	/**
	 * 多条命令间将以&&连接, 例, <pre>ls -l && mkdir newa && ls -l</pre>
	 */
	public ExecResult execCommand(String... commands) {
		// Joining with " && " makes each command run only if the one before exited with status 0;
		// ("ls", "pwd") becomes "ls && pwd", and an empty array gives an empty command string.
		StringBuilder command = new StringBuilder();
		for (String cmd : commands) {
			if (command.length() > 0) {
				command.append(" && ");
			}
			command.append(cmd);
		}
		
		log.info("execute command: " + command);

		Session session = null;
		ExecResult execResult = new ExecResult();
		execResult.setCommand(command.toString());
		try {
			connect();
			
			session = connection.openSession();
			session.execCommand(command.toString());

			// 等待输出数据、退出状态或超时(最多30秒)
			session.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.STDERR_DATA
					| ChannelCondition.EXIT_STATUS | ChannelCondition.TIMEOUT, 30000L);

			// Each stream is read to its end, so these calls block until the remote side closes
			// it; stdout is drained before stderr.
			execResult.setStdout(IOUtils.toString(new StreamGobbler(session.getStdout())));
			execResult.setStderr(IOUtils.toString(new StreamGobbler(session.getStderr())));
			// 退出状态可能在输出结束后才到达, 等待退出状态或超时(最多30秒)
			session.waitForCondition(ChannelCondition.EXIT_STATUS, 30000L);
			execResult.setExitValue(session.getExitStatus());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the session is closed here; the connection stays open for later calls on this
			// executor.
			if (session != null) {
				session.close();
			}
		}

		return execResult;
	}
	
	/**
	 * 上传文件.
	 * @param data 文件二进制数据
	 * @param fileName 文件名称
	 * @param target 上传目录
	 * @return 上传状态
	 */
	public ExecResult upload(byte[] data, String fileName, String target) {
		ExecResult execResult = new ExecResult();
		
		// connect runs outside the try; after a failed login it leaves connection null, so the
		// call on it below fails inside the try and the message ends up in stderr.
		connect();
		try {
			SCPClient scp = connection.createSCPClient();
			scp.put(data, fileName, target);
			// Exit value 0 is set only after put returns normally; on failure only stderr is
			// filled.
			execResult.setExitValue(0);
			execResult.setStdout("成功将文件(" + fileName + ")上传至远程目录(" + target + ").");
		} catch (Exception e) {
			execResult.setStderr(e.getMessage());
			log.error("SCP执行异常.", e);
		}
		
		return execResult;
	}
	
	/**
	 * With no open connection this just returns, so a second call does nothing.
	 */
	public void destory() {
		if (connection == null) {
			return;
		}
		
		connection.close();
		connection = null;
		log.debug("Disconnected - " + execServer.getHostname());
	}
	
	/**
	 * 登录指定服务器.
	 */
	private void connect() {
		// Only the first call per executor, or the first after destory, dials and logs in.
		if (connection != null) {
			return;
		}
		
		try {
			connection = new Connection(execServer.getHostname(), execServer.getPort());
			connection.connect();
			
			boolean userAuth = connection.authenticateWithPassword(
					execServer.getUsername(), execServer.getPassword());
			if (!userAuth) {
				log.error("登录用户验证失败.");
				throw new IOException("登录用户验证失败.");
			}
			log.info("Connected " + execServer.getHostname() + " - " + execServer.getUsername());
		} catch (IOException e) {
			log.error("创建网关机连接失败.", e);
			// The half-opened connection is closed and nulled, and the IOException is not
			// rethrown, so callers get no error from this method.
			destory();
		}
	}
	
	public static SSHServer registerServer(String hostname, int port, String username, String password) {
		return registerServer(new SSHServer(hostname, port, username, password));
	}
	
	public static SSHServer registerServer(Object uniqueKey, String hostname, int port, String username, String password) {
		return registerServer(new SSHServer(uniqueKey, hostname, port, username, password));
	}
	
	/**
	 * The first registration under a key wins: a later server with the same key is ignored and the
	 * stored one is returned. A null argument returns null.
	 */
	public static SSHServer registerServer(SSHServer execServer) {
		if (execServer == null) {
			return null;
		}
		
		Object uniqueKey = execServer.getUniqueKey();
		if (!REGISTER_SERVERS.containsKey(uniqueKey)) {
			REGISTER_SERVERS.put(uniqueKey, execServer);
		}
		return REGISTER_SERVERS.get(uniqueKey);
	}
	
	public static void unregisterServer(SSHServer server) {
		if (server == null) {
			return;
		}
		unregisterServer(server.getUniqueKey());
	}
	
	/**
	 * An unknown key leaves the map unchanged.
	 */
	public static void unregisterServer(Object uniqueKey) {
		SSHServer server = REGISTER_SERVERS.get(uniqueKey);
		if (server == null) {
			return;
		}
		REGISTER_SERVERS.remove(uniqueKey);
	}
	
	/**
	 * Opens a fresh connection for one command chain and closes it afterwards, so no connection
	 * outlives the call.
	 */
	public static ExecResult execCommand(Object serverUniqueKey, String... commands) {
		SSHExecutor sshExecutor = new SSHExecutor(serverUniqueKey);
		ExecResult execResult = sshExecutor.execCommand(commands);
		sshExecutor.destory();
		return execResult;
	}
	
	public static ExecResult execCommand(SSHServer execServer, String... commands) {
		SSHExecutor sshExecutor = new SSHExecutor(execServer);
		ExecResult execResult = sshExecutor.execCommand(commands);
		sshExecutor.destory();
		return execResult;
	}
	
	/**
	 * Runs one listing on a sample host, logging stderr when the result reports failure and stdout
	 * in every case.
	 */
	public static void main(String[] args) throws Exception {
		SSHServer execServer = new SSHServer("203.0.113.10", 22, "appuser", "your-password");
		
		ExecResult execResult = execCommand(execServer,
				"ls -l /home/appuser/logs");
		
		if (execResult.failure()) {
			log.info(execResult.getStderr());
		}
		log.info(execResult.getStdout());
	}
}
