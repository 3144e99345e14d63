package obvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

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
		final File folder = tmp.newFolder("OBVOTOR");
		// With APPDATA unset, getenv gives null and this path resolves relative to the working
		// directory.
		File options = new File(System.getenv("APPDATA"), ".obvotor" + File.separator + "options.dat");
		options.getParentFile().mkdirs();
		// an empty value sends Sync to the setup again
		Files.write(options.toPath(), Arrays.asList("username=", "password=", "dir="));
		StandInServers servers = new StandInServers(data);
		servers.start();
		try {
			new Sync();
			FirstTimeFrame frame = null;
			// The last displayable FirstTimeFrame wins; if none opened, frame stays null and the
			// press below throws.
			for(Window w: Window.getWindows()) {
				if(w instanceof FirstTimeFrame && w.isDisplayable())
					frame = (FirstTimeFrame) w;
			}
			press(frame.welcomePanel);
			FirstTimeFrame.LoginPanel login = (FirstTimeFrame.LoginPanel) frame.loginPanel;
			login.username.setText("ann");
			login.password.setText("wrong");
			click(login.goBtn);
			assertEquals("Couldn't get in. Try again?", login.resultsLabel.getText());
			login.password.setText("pw1");
			click(login.goBtn);

			final FirstTimeFrame.SetDirectoryPanel dirPanel = (FirstTimeFrame.SetDirectoryPanel) frame.setDirPanel;
			click(dirPanel.nextBtn);
			assertEquals("You haven't chosen a folder", dirPanel.resultsLabel.getText());
			// the chooser is modal: the click returns when it closes
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dirPanel.selectBtn.doClick();
				}
			});
			JFileChooser chooser = null;
			// Polls up to 100 times at 100 ms for a showing dialog, taking the first component of
			// its content pane as the chooser.
			for(int i = 0; i < 100 && chooser == null; i++) {
				Thread.sleep(100);
				for(Window w: Window.getWindows()) {
					if(w instanceof JDialog && w.isShowing())
						chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			final JFileChooser shown = chooser;
			// Selecting and approving on the event thread closes the modal dialog, so the doClick
			// queued above can return.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					shown.setSelectedFile(folder);
					shown.approveSelection();
				}
			});
			// The label may update after the dialog closes, so this waits up to about 10 seconds
			// for the chosen path before clicking Next.
			for(int i = 0; i < 100 && !dirPanel.selectedDir.getText().equals(folder.getAbsolutePath()); i++)
				Thread.sleep(100);
			click(dirPanel.nextBtn);

			press(frame.allDonePanel);
			assertEquals(Arrays.asList("username=ann", "password=pw1", "dir=" + folder.getAbsolutePath()), Files.readAllLines(options.toPath()));
			assertFalse(frame.isDisplayable());
		} finally {
			servers.stop();
		}
	}

	/**
	 * Calls the panel's first mouse listener with a null event, so it works only while that
	 * listener ignores its argument.
	 */
	static void press(final JPanel panel) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getMouseListeners()[0].mousePressed(null);
			}
		});
	}

	static void click(final AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}
}
