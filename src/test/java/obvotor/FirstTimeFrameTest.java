package obvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServers;

public class FirstTimeFrameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void setupLogsInChoosesFolderAndWritesOptions() throws Exception {
		File data = tmp.newFolder("data");
		Files.write(new File(data, "accounts.txt").toPath(), Arrays.asList("ann pw1"));
		File folder = tmp.newFolder("OBVOTOR");
		File options = new File(System.getenv("APPDATA"), ".obvotor" + File.separator + "options.dat");
		options.getParentFile().mkdirs();
		// an empty value sends Sync to the setup again
		Files.write(options.toPath(), Arrays.asList("username=", "password=", "dir="));
		StandInServers servers = new StandInServers(data);
		servers.start();
		try {
			new Sync();
			FirstTimeFrame frame = null;
			for(Window w: Window.getWindows()) {
				if(w instanceof FirstTimeFrame && w.isDisplayable())
					frame = (FirstTimeFrame) w;
			}
			press(frame.welcomePanel);
			FirstTimeFrame.LoginPanel login = (FirstTimeFrame.LoginPanel) frame.loginPanel;
			login.username.setText("ann");
			login.password.setText("wrong");
			login.goBtn.doClick();
			assertEquals("Couldn't get in. Try again?", login.resultsLabel.getText());
			login.password.setText("pw1");
			login.goBtn.doClick();

			final FirstTimeFrame.SetDirectoryPanel dirPanel = (FirstTimeFrame.SetDirectoryPanel) frame.setDirPanel;
			dirPanel.nextBtn.doClick();
			assertEquals("You haven't chosen a folder", dirPanel.resultsLabel.getText());
			Thread choosing = new Thread() {
				public void run() {
					dirPanel.selectBtn.doClick();
				}
			};
			choosing.start();
			JFileChooser chooser = null;
			for(int i = 0; i < 100 && chooser == null; i++) {
				Thread.sleep(100);
				for(Window w: Window.getWindows()) {
					if(w instanceof JDialog && w.isShowing())
						chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
			choosing.join();
			dirPanel.nextBtn.doClick();

			press(frame.allDonePanel);
			assertEquals(Arrays.asList("username=ann", "password=pw1", "dir=" + folder.getAbsolutePath()), Files.readAllLines(options.toPath()));
			assertFalse(frame.isDisplayable());
		} finally {
			servers.stop();
		}
	}

	static void press(JPanel panel) {
		panel.getMouseListeners()[0].mousePressed(null);
	}
}
