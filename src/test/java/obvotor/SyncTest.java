package obvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StandInServers;

public class SyncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File data, files, folder;
	StandInServers servers;
	Sync sync;

	@Before
	public void start() throws Exception {
		data = tmp.newFolder("data");
		files = new File(data, "FTP_ROOT/v3/obvotor/files");
		files.mkdirs();
		new File(data, "docs").mkdirs();
		// After the root line each record reads id'parent'type'modified'title; s1 is a scribe, o1
		// points at a parent that does not exist, and f3's title decodes to 1+1.
		Files.write(new File(data, "docs/ann.txt").toPath(), Arrays.asList(
			"r'0'obvotor_directory'2026-12-01+09%3A00%3A00'ann",
			"d1'r'obvotor_directory'2026-12-01+09%3A00%3A00'Notes",
			"f1'd1'txt'2026-12-01+09%3A30%3A00'todo",
			"d2'r'obvotor_directory'2026-12-01+09%3A00%3A00'Empty",
			"f2'r'txt'2026-12-01+10%3A00%3A00'Read+me",
			"s1'r'scribe'2026-12-01+10%3A30%3A00'Draft",
			"o1'gone'txt'2026-12-01+11%3A00%3A00'lost",
			"f3'd1'txt'2026-12-01+12%3A30%3A00'1%2B1"));
		write(new File(files, "f1.txt"), "milk");
		write(new File(files, "f2.txt"), "hello");
		write(new File(files, "s1.scribe"), "draft");
		write(new File(files, "o1.txt"), "lost");
		write(new File(files, "f3.txt"), "two");
		folder = tmp.newFolder("sync", "OBVOTOR");
		File options = new File(System.getenv("APPDATA"), ".obvotor" + File.separator + "options.dat");
		options.getParentFile().mkdirs();
		Files.write(options.toPath(), Arrays.asList("username=ann", "password=pw1", "dir=" + folder.getAbsolutePath()));
		servers = new StandInServers(data);
		servers.start();
		sync = new Sync();
	}

	@After
	public void stop() throws Exception {
		// Pause, then wait up to 10 seconds for the sync thread to finish before the servers go
		// down.
		sync.paused = true;
		sync.syncThread.join(10000);
		servers.stop();
		SystemTray.getSystemTray().remove(sync.trayIcon);
	}

	@Test
	public void passesMirrorTheServerAndUploadNewFilesOnce() throws Exception {
		passes(2);
		assertEquals("milk", read(new File(folder, "Notes/todo.txt")));
		assertEquals("hello", read(new File(folder, "Read me.txt")));
		assertTrue(new File(folder, "Empty").isDirectory());
		assertFalse(new File(folder, "Draft.scribe").exists());
		// a record whose parent is missing is left out; a title holding + and a time in the 12 o'clock hour
		assertFalse(new File(folder, "lost.txt").exists());
		File plus = new File(folder, "Notes/1+1.txt");
		assertEquals("two", read(plus));
		// The expected time is parsed in the default time zone, so the record's 12:30 is read as
		// local time.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 12:30:00").getTime(), plus.lastModified());

		write(new File(folder, "Notes/new idea.txt"), "idea");
		passes(3);
		List<String> records = Files.readAllLines(new File(data, "docs/ann.txt").toPath());
		assertEquals(9, records.size());
		String[] added = records.get(8).split("'");
		assertEquals(Arrays.asList("d1", "txt", "new+idea"), Arrays.asList(added[1], added[2], added[4]));
		assertEquals("idea", read(new File(files, added[0] + ".txt")));

		// Index 4 holds f2; a modified time a day later, with new content, should make Sync fetch
		// it again.
		records.set(4, "f2'r'txt'2026-12-02+10%3A00%3A00'Read+me");
		Files.write(new File(data, "docs/ann.txt").toPath(), records);
		write(new File(files, "f2.txt"), "hello again");
		passes(2);
		assertEquals("hello again", read(new File(folder, "Read me.txt")));

		// the docbank does not answer: nothing is taken for new and uploaded
		sync.paused = true;
		sync.syncThread.join();
		servers.stop();
		write(new File(folder, "offline.txt"), "x");
		// No assertion follows: the test passes if findNewFiles returns without throwing while
		// nothing answers.
		sync.findNewFiles(folder);
	}

	@Test
	public void pauseStopsThePassesAndResumeStartsThemAgain() throws Exception {
		passes(1);
		ActionListener pause = sync.pauseItem.getActionListeners()[0];
		pause.actionPerformed(null);
		assertEquals("Resume OBVOTOR", sync.pauseItem.getLabel());
		sync.syncThread.join(10000);
		// Once the thread has ended, the pass counter must stay put for half a second.
		int before = sync.passes;
		Thread.sleep(500);
		assertEquals(before, sync.passes);

		pause.actionPerformed(null);
		assertEquals("Pause OBVOTOR", sync.pauseItem.getLabel());
		passes(2);
	}

	/**
	 * Waits up to 200 × 50 ms, ten seconds, for n more passes counted from now; at 3 passes with n
	 * = 2 it waits for 5.
	 */
	void passes(int n) throws InterruptedException {
		int until = sync.passes + n;
		for(int i = 0; i < 200 && sync.passes < until; i++)
			Thread.sleep(50);
		assertTrue(sync.passes >= until);
	}

	/**
	 * Writes exact UTF-8 bytes with no trailing newline, so read gives the same string back.
	 */
	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
