/*
 * Stand-in for the OBVOTOR servers, sync-portal.example and obvotor-sync.example, so that
 * OBVOTOR Sync can be tried and tested on one machine (stubs/hosts points both names at 127.0.0.1).
 * HTTP on 127.0.0.1:80: login.php, obvotor_docbank.php, upload_obvotor.php and the stored files
 * under /v3/obvotor/files/; FTP uploads on 127.0.0.1:21 (Apache FtpServer).
 * Its data folder, named on the command line, holds:
 *   accounts.txt                        an account a line: username password
 *   docs/USER.txt                       USER's records as the docbank answers them: the root folder
 *                                       first, then id'parent'type'modified'title, each field URL-encoded
 *   FTP_ROOT/v3/obvotor/files/ID.TYPE   the stored files (FTP_ROOT is the web root as FTP sees it)
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServers {
	File data, files;
	HttpServer http;
	FtpServer ftp;

	public static void main(String[] args) throws Exception {
		new StandInServers(new File(args[0])).start();
		System.out.println("stand-in servers ready on 127.0.0.1:80 and :21, data in " + args[0]);
	}

	public StandInServers(File data) {
		this.data = data;
		files = new File(data, "FTP_ROOT/v3/obvotor/files");
	}

	public void start() throws Exception {
		files.mkdirs();
		new File(data, "docs").mkdirs();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/v3/external/login.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = form(ex);
				boolean known = read(new File(data, "accounts.txt")).contains(form.get("username") + " " + form.get("password"));
				answer(ex, 200, known ? "yes" : "no");
			}
		});
		http.createContext("/v3/external/obvotor_docbank.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, 200, String.join("\n", read(docs(form(ex).get("user")))));
			}
		});
		http.createContext("/v3/external/upload_obvotor.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = form(ex);
				File docs = docs(form.get("owner"));
				List<String> records = read(docs);
				String parent = records.get(0).split("'")[0];
				for(String record: records) {
					String[] field = record.split("'");
					if(field[2].equals("obvotor_directory") && decode(field[4]).equals(form.get("container")))
						parent = field[0];
				}
				String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				String record = encode(form.get("id")) + "'" + parent + "'" + encode(form.get("type")) + "'" + encode(modified) + "'" + encode(form.get("title"));
				Files.write(docs.toPath(), Collections.singletonList(record), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
				answer(ex, 200, "added " + form.get("id"));
			}
		});
		http.createContext("/v3/obvotor/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File f = new File(files, new File(ex.getRequestURI().getPath()).getName());
				if(!f.isFile()) {
					answer(ex, 404, "not found");
					return;
				}
				ex.sendResponseHeaders(200, f.length());
				OutputStream out = ex.getResponseBody();
				Files.copy(f.toPath(), out);
				out.close();
			}
		});
		http.start();

		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(data.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		factory.addListener("default", listener.createListener());
		ftp = factory.createServer();
		ftp.start();
	}

	public void stop() {
		ftp.stop();
		http.stop(0);
	}

	File docs(String user) {
		return new File(data, "docs" + File.separator + user + ".txt");
	}

	static List<String> read(File f) throws IOException {
		return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).readLine();
		for(String pair: (body == null ? "" : body).split("&")) {
			String[] kv = pair.split("=", 2);
			if(kv.length == 2)
				form.put(decode(kv[0]), decode(kv[1]));
		}
		return form;
	}

	static void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String decode(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}
}
