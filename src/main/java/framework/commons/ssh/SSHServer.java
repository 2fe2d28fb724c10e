package framework.commons.ssh;

/**
 * 远程执行服务器. SSHExecutor registers it under its unique key.
 */
public class SSHServer {

	private Object uniqueKey;
	private String hostname;
	private int port;
	private String username;
	private String password;

	/**
	 * Without a given key the hostname is the unique key.
	 */
	public SSHServer(String hostname, int port, String username, String password) {
		this(hostname, hostname, port, username, password);
	}

	public SSHServer(Object uniqueKey, String hostname, int port, String username, String password) {
		this.uniqueKey = uniqueKey;
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	public Object getUniqueKey() {
		return uniqueKey;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
