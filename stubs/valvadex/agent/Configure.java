// Stands in for the agent's configuration: a properties file, read again (and ConfObserver run) when it changes.
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.ThreadUtil;

public class Configure extends Thread {
	private static Configure instance;
	private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
	private volatile Properties properties;
	private long lastModified;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.reload();
			instance.setName("ValvaDex-Configure");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private void reload() {
		lastModified = file.lastModified();
		Properties read = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			read.load(in);
		} catch (IOException e) {
		}
		properties = read;
	}

	public void run() {
		while (true) {
			ThreadUtil.sleep(1000);
			if (file.lastModified() != lastModified) {
				reload();
				ConfObserver.run();
			}
		}
	}

	public boolean getBoolean(String key, boolean def) {
		String value = properties.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}
