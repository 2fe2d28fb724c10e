package framework.commons.ssh;

/**
 * 远程命令执行结果.
 */
public class ExecResult {

	private String command;
	private String stdout;
	private String stderr;
	/**
	 * Null when no exit status came back, e.g. after a failed login or upload.
	 */
	private Integer exitValue;

	public void setCommand(String command) {
		this.command = command;
	}

	public String getStdout() {
		return stdout;
	}

	public void setStdout(String stdout) {
		this.stdout = stdout;
	}

	public String getStderr() {
		return stderr;
	}

	public void setStderr(String stderr) {
		this.stderr = stderr;
	}

	public void setExitValue(Integer exitValue) {
		this.exitValue = exitValue;
	}

	/**
	 * @return 除退出值为0外均为失败
	 */
	public boolean failure() {
		return exitValue == null || exitValue.intValue() != 0;
	}
}
