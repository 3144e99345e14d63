/*
 * Runs a system-tray client that mirrors a remote list of document records into a local folder and
 * uploads local files the list lacks. The constructor builds the tray menu, reads the options file
 * under APPDATA, and then either opens the first-time frame or starts a background thread. Each
 * pass of that thread fetches records through getDocs, maps them to local paths, creates folders,
 * fetches missing or newer files with downloadFile, then walks the folder with findNewFiles, which
 * calls uploadFile. The volatile paused flag is shared between the menu and the thread: setting it
 * ends the loop, and clearing it starts the loop again.
 */
package obvotor;

import com.google.common.io.Files;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class Sync {
 File syncDir, appdataDir, optionsFile;
 String options[];
 String rootDir = "";
 /**
  * Running total of pass durations in milliseconds; divided by passes, it gives the wait before
  * the next pass.
  */
 long sumTime = 0;
 int passes = 0;
 PopupMenu popup = new PopupMenu();
 TrayIcon trayIcon;
 SystemTray tray;
 Image icon;
 Thread syncThread;
 /**
  * Written by the menu handler on the AWT event thread and read by the sync thread, hence
  * volatile.
  */
 volatile boolean paused = false;
 MenuItem pauseItem;
	public static void main(String[] args) {
		new Sync();
	}
	public Sync() {
		try {
			if(!SystemTray.isSupported())
			{
				  System.out.println("SystemTray is not supported");
				  System.exit(1);
			}
			icon = ImageIO.read(getClass().getResource("obvotor.gif"));
			tray = SystemTray.getSystemTray();
			trayIcon = new TrayIcon(icon, "Starting OBVOTOR...");
			trayIcon.setImage(icon);
			MenuItem exitItem = new MenuItem("Quit OBVOTOR");
			exitItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
			pauseItem = new MenuItem("Pause OBVOTOR");
			pauseItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					paused = !paused;
					pauseItem.setLabel(paused ? "Resume OBVOTOR" : "Pause OBVOTOR");
					// A thread cannot be started twice, so a finished sync thread is wrapped as
					// the Runnable of a new one, which runs the same loop again.
					if(!paused && syncThread != null && !syncThread.isAlive()) { syncThread = new Thread(syncThread); syncThread.start(); }
				}
			});
			MenuItem openFolder = new MenuItem("Open OBVOTOR Folder (local)");
			openFolder.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						Desktop.getDesktop().open(syncDir);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			});
			MenuItem openWebpage = new MenuItem("Open OBVOTOR (web)");
			openWebpage.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					BareBonesBrowserLaunch.openURL("http://obvotor-sync.example/v3/obvotor/");
				}
			});
			popup.add(openFolder);
			popup.add(openWebpage);
			popup.addSeparator();
			popup.add(pauseItem);
			popup.add(exitItem);
			trayIcon.setPopupMenu(popup);
			tray.add(trayIcon);
			// Default local root; a non-blank third option replaces it.
			syncDir = new File(System.getProperty("user.home")+File.separator+"Documents"+File.separator+"OBVOTOR");
			appdataDir = new File(System.getenv("APPDATA")+File.separator+".obvotor");
			optionsFile = new File(appdataDir.getAbsolutePath()+File.separator+"options.dat");
			boolean firstTime = false;
			if(appdataDir.exists() && appdataDir.isDirectory()) {
				if(optionsFile.exists()) {
					String optionsString = "";
					BufferedReader reader = new BufferedReader(new FileReader(optionsFile));
					String line;
					while((line = reader.readLine()) != null) {
						optionsString = optionsString+line+"\n";
					}
					reader.close();
					options = new String[3];
					int i = 0;
					// Each line is key=value and only the text after the first '=' is kept, by
					// line order: index 0 is the user sent to getDocs, and index 2 is the sync
					// folder.
					for(String option: optionsString.split("\n")) {
						options[i] = option.split("=", 2)[1];
						i++;
					}
					i = 0;
					for(String option: options) {
						// Any blank or NULL value sends the user through first-time setup instead
						// of syncing.
						if(option.trim().equals("") || option.trim().toUpperCase().equals("NULL")) { firstTime = true; }
						else if(i == 2) { syncDir = new File(option); }
						i++;
					}
				} else { firstTime = true; }
			} else { appdataDir.mkdir(); firstTime = true; }
			if(firstTime) {
				new FirstTimeFrame();
			} else {
				trayIcon.setToolTip("Ready.");
				System.out.println("ready.");
				// The first reply line is not a record; its first field is the root id, and
				// records whose parent equals it sit directly in the sync folder.
				rootDir = getDocs(options[0])[0].split("'")[0];
				syncThread = new Thread() {
					public void run() {
						try {
							while(!paused) {
								// The first pass waits 1000 ms, and later passes wait the average
								// pass time, for example 3000 ms after two passes totalling 6000
								// ms.
								Thread.sleep((passes == 0) ? 1000 : sumTime/passes);
								long start = System.currentTimeMillis();
								int i = 0;
								ArrayList<String> tmp = new ArrayList<String>();
								// Skips the reply's header line and undoes URL encoding in each
								// record.
								for(String doc: getDocs(options[0])) {
									if(i > 0)
										tmp.add(URLDecoder.decode(doc, "UTF-8"));
									i++;
								}
								// Each record: id'parent'type'modified'title
								String[] filtered = tmp.toArray(new String[tmp.size()]);
								// Moves every direct child of the root to the front in the order
								// found, so rootChildCount ends as their number.
								int rootChildCount = 0;
								for(i=0;i<filtered.length;i++) {
									if(filtered[i].split("'")[1].equals(rootDir)) {
										swapIndices(filtered,i,rootChildCount);
										rootChildCount++;
									}
								}
								// Each root child then gathers its own children into the block
								// after the previous child's block, because blockEnd[i] starts
								// where blockEnd[i-1] stopped. With root children A and B, A's
								// children start at index 2 and B's follow them.
								int blockEnd[] = new int[rootChildCount];
								for(i=0;i<rootChildCount;i++) {
									blockEnd[i] = (i==0) ? rootChildCount : blockEnd[i-1];
									for(int j=blockEnd[i];j<filtered.length;j++) {
										if(filtered[j].split("'")[1].equals(filtered[i].split("'")[0])) {
											swapIndices(filtered,j,blockEnd[i]);
											blockEnd[i]++;
										}
									}
								}
								String paths[] = new String[filtered.length];
								for(i=0;i<filtered.length;i++) {
									// Climbs from the record's parent, prepending each ancestor's
									// title, so C under B under A under the root gets /A/B. If no
									// record has the id cDir, cDir stays equal to last and the
									// loop stops before the root.
									String path = "";
									String cDir = filtered[i].split("'")[1];
									String last = "";
									// a record whose parent is not in the list is left out
									while(!cDir.equals(rootDir) && !cDir.equals(last)) {
										last = cDir;
										for(int j=0;j<filtered.length;j++) {
											if(filtered[j].split("'")[0].equals(cDir)) {
												path = File.separator+filtered[j].split("'")[4]+path;
												cDir = filtered[j].split("'")[1];
											}
										}
									}
									path = syncDir.getAbsolutePath()+path;
									// Files get title.type as their name, and directories get just
									// the title.
									if(!filtered[i].split("'")[2].equals("obvotor_directory"))
										path += File.separator+filtered[i].split("'")[4]+"."+filtered[i].split("'")[2];
									else
										path += File.separator+filtered[i].split("'")[4];
									// A path is kept only if the climb reached the root and the
									// canonical path stays inside the sync folder; null marks the
									// record to be skipped below.
									paths[i] = cDir.equals(rootDir) && isWithin(syncDir, new File(path)) ? path : null;
								}
								// Folders are created in their own loop before any download, so a
								// file's folder can already exist when it is fetched.
								for(i=0;i<paths.length;i++) {
									if(paths[i] == null)
										continue;
									File f = new File(paths[i]);
									if(filtered[i].split("'")[2].equals("obvotor_directory"))
										f.mkdirs();
								}
								for(i=0;i<paths.length;i++) {
									if(paths[i] == null)
										continue;
									File f = new File(paths[i]);
									// Directory, scribe and cascade records are never downloaded.
									if(!filtered[i].split("'")[2].equals("obvotor_directory") && !filtered[i].split("'")[2].equals("scribe") && !filtered[i].split("'")[2].equals("cascade")) {
										// The record's modified time is parsed in the JVM's
										// default time zone.
										Date serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(filtered[i].split("'")[3]);
										if(!f.exists()) {
											File parent = f.getParentFile();
											parent.mkdirs();
											downloadFile("http://obvotor-sync.example/v3/obvotor/files/"+filtered[i].split("'")[0]+"."+filtered[i].split("'")[2], paths[i], serverDate.getTime());
										} else {
											Date localDate = new Date(f.lastModified());
											// downloadFile stamps the local file with the server
											// time, so an unchanged record compares equal next
											// pass and is not fetched again.
											if(serverDate.after(localDate)) {
												downloadFile("http://obvotor-sync.example/v3/obvotor/files/"+filtered[i].split("'")[0]+"."+filtered[i].split("'")[2], paths[i], serverDate.getTime());
											}
										}
									}
								}
								// Uploads run after downloads, so files just fetched already
								// appear in the record list.
								findNewFiles(syncDir);
								long end = System.currentTimeMillis();
								sumTime += (end-start);
								passes++;
								trayIcon.setToolTip("Avg time taken: "+(sumTime/passes));
								System.out.println("************** "+sumTime+" ***********");
							}
						} catch(Exception e) {
							e.printStackTrace();
							System.exit(1);
						}
					}
				};
				syncThread.start();
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Walks the tree depth-first, uploading each regular file that no record matches by type and
	 * title.
	 */
	public void findNewFiles(File dir) throws Exception {
		String[] children = dir.list();
		for (String child : children) {
			File t = new File(dir.getAbsolutePath() + File.separator + child);
			if(!t.isDirectory()) {
				// The record list is fetched again for every regular file, so a folder with n
				// files costs n requests.
				String[] docs = getDocs(options[0]);
				// no answer from the docbank: nothing is known to be new
				boolean ok_upload = docs.length > 0;
				for(String doc: docs) {
					doc = URLDecoder.decode(doc, "UTF-8");
					// report.pdf counts as known when some line has type pdf and title report.
					if(doc.split("'")[2].equals(Files.getFileExtension(t.getName()))) {
						if(doc.split("'")[4].equals(Files.getNameWithoutExtension(t.getName())))
							ok_upload = false;
					}
				}
				// A new file gets a random 130-bit id, and the container is its parent folder's
				// name.
				if(ok_upload)
					uploadFile(t, Files.getNameWithoutExtension(t.getName()), new BigInteger(130, new SecureRandom()).toString(50), t.getParentFile().getName(), Files.getFileExtension(t.getPath()));
			} else
				findNewFiles(t);
		}
	}
	/**
	 * Streams the URL body into dest in 1 KB chunks, then sets dest's modified time to lastMod.
	 */
	public void downloadFile(String url, String dest, long lastMod) throws Exception {
		URL u = new URL(url);
		URLConnection uCon = u.openConnection();
		InputStream in = uCon.getInputStream();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
		byte[] buf = new byte[1024];
		int read;
		try {
			while((read = in.read(buf)) != -1) {out.write(buf, 0, read);}
		} catch(Exception e) {
			out.close();
			in.close();
			new File(dest).delete();
			throw e;
		}
		out.close();
		in.close();
		File destFile = new File(dest);
		destFile.setLastModified(lastMod);
	}
	
	/**
	 * Stores the file by FTP, then registers its metadata with an HTTP form post, in that order.
	 */
	public void uploadFile(File source, String title, String id, String container, String type) throws Exception {
		FTPClient client = new FTPClient();
		client.connect("obvotor-sync.example");
		client.login("FTP_USER","FTP_PASSWORD");
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(source.getAbsolutePath()));
		try {
			// The remote name id.type matches the URL form that downloads build from a record's id
			// and type.
			client.storeFile("FTP_ROOT/v3/obvotor/files/"+id+"."+type, fis);
			client.logout();
		} finally {
			fis.close();
			client.disconnect();
		}
		// The post links the stored file to the user from options[0], and the server's reply is
		// echoed to standard output.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://obvotor-sync.example/v3/external/upload_obvotor.php");
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("owner", options[0]));
		params.add(new BasicNameValuePair("container", container));
		httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			String line = "";
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
		}
		httpclient.getConnectionManager().shutdown();
	}
	/**
	 * Checks, using canonical paths so that .. and links are resolved, that f is base or lies
	 * below it.
	 */
	private boolean isWithin(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			// Adding the separator stops a sibling like OBVOTOR2 from matching base OBVOTOR by
			// prefix alone.
			return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch(IOException e) {
			return false;
		}
	}
	/**
	 * Swaps two array slots in place, with no bounds check beyond Java's own.
	 */
	public void swapIndices(Object[] a, int b, int c) {
		Object temp = a[b];
		a[b] = a[c];
		a[c] = temp;
	}
	
	/**
	 * Posts the user and database fields to the docbank and returns each reply line unchanged,
	 * header line included.
	 */
	public String[] getDocs(String user) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://obvotor-sync.example/v3/external/obvotor_docbank.php");
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			params.add(new BasicNameValuePair("user", user));
			params.add(new BasicNameValuePair("username", "DB_USER"));
			params.add(new BasicNameValuePair("password", "DB_PASSWORD"));
			params.add(new BasicNameValuePair("database", "DB_NAME"));
			httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = "";
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
			httpclient.getConnectionManager().shutdown();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return lines.toArray(new String[lines.size()]);
	}
}
