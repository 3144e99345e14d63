/*
 * Runs a first-time setup wizard inside one fixed-size frame, with four screens in order: a
 * painted welcome screen, a login form checked over HTTP, a folder picker, and a painted closing
 * screen. Each screen is a JPanel. A click or action on it calls a frame method (goToLoginScreen,
 * doLogin, finish, writeNClose) that removes the current panel, nudges the frame height to force a
 * relayout, and adds the next panel. The frame fields user, pass and syncDir are filled along the
 * way and are written to options.dat only when the closing screen is clicked, after which the
 * frame is disposed.
 */
package obvotor;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FirstTimeFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Splash panel covering the frame; the first mouse press anywhere moves the wizard to the
	 * login step.
	 */
	public class WelcomePanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Cleared on the first press so that the repaint blacks out the panel instead of drawing
		 * the welcome text again.
		 */
		public boolean active = true;
		public WelcomePanel() {
			// Reading the content pane size relies on the constructor having already sized the
			// frame and made it visible before creating this panel.
			this.setSize(getContentPane().getSize());
			this.addMouseListener(new MouseListener() {

				@Override
				public void mouseClicked(MouseEvent arg0) {}
				@Override
				public void mouseEntered(MouseEvent arg0) {}
				@Override
				public void mouseExited(MouseEvent arg0) {}
				@Override
				public void mousePressed(MouseEvent arg0) {
					active = false;
					repaint();
					goToLoginScreen();
				}
				@Override
				public void mouseReleased(MouseEvent arg0) {}
				
			});
		}
		
		@Override
		public void paintComponent(Graphics graphics) {
			if (active == true) {
				Graphics2D g;
				g=(Graphics2D) graphics;
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON));
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
				g.setColor(new Color(238,238,238));
				// Draws a 20-pixel stripe of four equal blocks across the top; for a panel 584
				// pixels wide each block is 584/4 = 146 pixels, and integer division leaves any
				// remainder unfilled at the right edge.
				g.fillRect(0,0,this.getWidth(),this.getHeight());
				g.setColor(new Color(0,102,204));
				g.fillRect(0,0,this.getWidth()/4,20);
				g.setColor(new Color(51,170,51));
				g.fillRect(this.getWidth()/4,0,this.getWidth()/4,20);
				g.setColor(new Color(102,51,204));
				g.fillRect(this.getWidth()/2,0,this.getWidth()/4,20);
				g.setColor(new Color(0,102,153));
				g.fillRect(3*this.getWidth()/4,0,this.getWidth()/4,20);
				g.setFont(LFont.getFont(30));
				FontMetrics fm1 = getFontMetrics(g.getFont());
				g.setColor(Color.black);
				// Each string is centred by subtracting half its measured width from the midpoint;
				// the title baseline sits one line height above the vertical centre and the hint
				// two line heights below it.
				g.drawString("Welcome to OBVOTOR",this.getWidth()/2-(fm1.stringWidth("Welcome to OBVOTOR"))/2,this.getHeight()/2-fm1.getHeight());
				g.setFont(LFont.getFont(18));
				FontMetrics fm2 = getFontMetrics(g.getFont());
				g.setColor(Color.black);
				g.drawString("Click anywhere to get started",this.getWidth()/2-(fm2.stringWidth("Click anywhere to get started"))/2,this.getHeight()/2+2*fm2.getHeight());
			}
			else {
				graphics.setColor(Color.black);
				graphics.fillRect(0,0,this.getWidth(),this.getHeight());
			}
		}
	}
	
	/**
	 * Swaps the welcome panel for a new login panel, keeping it in loginPanel so that doLogin can
	 * later remove it or show errors on it.
	 */
	public void goToLoginScreen() {
		this.getContentPane().remove(welcomePanel);
		// grow and shrink by one pixel to force the frame to lay out again
		this.setSize(this.getWidth(),this.getHeight()+1);
		this.setSize(this.getWidth(),this.getHeight()-1);
		loginPanel = new LoginPanel();
		this.add(loginPanel);
	}
	
	/**
	 * Login form: pressing Enter in either field, or pressing the button, sends the current text
	 * to doLogin; failures come back through setMessage.
	 */
	public class LoginPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		JTextField username;
		JPasswordField password;
		JButton registerBtn;
		JButton goBtn;
		public JLabel resultsLabel = new JLabel("");
		public LoginPanel() {
			this.setBackground(new Color(238,238,238));
			SpringLayout layout = new SpringLayout();
			registerBtn = new JButton("Register today!");
			goBtn = new JButton("Login Now");
			JPanel largePanel = new JPanel();
			JPanel newPanel = new JPanel();
			JPanel newPanel2 = new JPanel();
			newPanel.setLayout(new BoxLayout(newPanel,BoxLayout.Y_AXIS));
			largePanel.setLayout(new BoxLayout(largePanel,BoxLayout.Y_AXIS));
			username = new JTextField();
			password = new JPasswordField();
			// Wraps the field's existing border with 10 pixels of empty padding on every side.
			username.setBorder(BorderFactory.createCompoundBorder(username.getBorder(),
			        BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			password.setBorder(BorderFactory.createCompoundBorder(password.getBorder(),
			        BorderFactory.createEmptyBorder(10, 10, 10, 10)));
			JLabel l1 = new JLabel("Username:");
			JLabel l2 = new JLabel("Password:");
			JLabel l3 = new JLabel("Don't have an account?");
			newPanel.add(l1);
			newPanel.add(new JLabel(" "));
			newPanel.add(username);
			newPanel.add(new JLabel(" "));
			newPanel.add(l2);
			newPanel.add(new JLabel(" "));
			newPanel.add(password);
			newPanel.add(new JLabel(" "));
			newPanel.add(goBtn);
			newPanel2.setLayout(new FlowLayout());
			newPanel2.add(l3);
			newPanel2.add(registerBtn);
			largePanel.add(newPanel);
			largePanel.add(newPanel2);
			largePanel.add(resultsLabel);
			this.add(largePanel);
			l1.setFont(LFont.getFont(14));
			l2.setFont(LFont.getFont(14));
			l3.setFont(LFont.getFont(14));
			resultsLabel.setFont(LFont.getFont(18));
			resultsLabel.setForeground(Color.red);
			username.setFont(LFont.getFont(18));
			password.setFont(LFont.getFont(18));
			registerBtn.setFont(LFont.getFont(16));
			goBtn.setFont(LFont.getFont(16));
			registerBtn.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			        BareBonesBrowserLaunch.openURL("http://sync-portal.example/v3/register.php");
			    }
			});
			username.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			        // getPassword returns a char array, so it is turned into a String for the form
			        // value that login posts.
			        doLogin(username.getText(),String.valueOf(password.getPassword()));
			    }
			});
			password.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			        doLogin(username.getText(),String.valueOf(password.getPassword()));
			    }
			});
			goBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doLogin(username.getText(),String.valueOf(password.getPassword()));
				}
			});
			int distX = 50;
			int distY = 50;
			// These four constraints keep largePanel 50 pixels inside every edge; the EAST and
			// SOUTH ones run from largePanel to this panel, so this panel's preferred size is the
			// form plus the margins.
			layout.putConstraint(SpringLayout.WEST, largePanel, distX, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.EAST, this, distX, SpringLayout.EAST, largePanel);
			layout.putConstraint(SpringLayout.NORTH, largePanel, distY, SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.SOUTH, this, distY, SpringLayout.SOUTH, largePanel);
			this.setLayout(layout);
			username.setFocusable(true);
			username.requestFocus();
		}
		public void setMessage(String msg) {
			this.resultsLabel.setText(msg);
		}
	}
	
	
	
	File appdataDir = new File(System.getenv("APPDATA")+File.separator+".obvotor");	
	/**
	 * user and pass are set by doLogin only after a successful login, and syncDir by the Sync
	 * button; writeNClose reads all three.
	 */
	String user;
	String pass;
	String syncDir;
	
	/**
	 * On success this keeps the credentials and replaces the login panel with the folder step; on
	 * failure the login panel stays and shows a red message.
	 */
	public void doLogin(String username,String password) {
		if (login(username,password)) {
			user = username;
			pass = password;
			getContentPane().remove(loginPanel);
			this.setSize(this.getWidth(),this.getHeight()+1);
			this.setSize(this.getWidth(),this.getHeight()-1);
			setDirPanel = new SetDirectoryPanel();
			this.add(setDirPanel);
		}
		else {
			((LoginPanel)loginPanel).setMessage("Couldn't get in. Try again?");
		}
	}
	
	/**
	 * Posts username and password as a UTF-8 form and returns true only when the first response
	 * line equals "yes" in any letter case; an exception, an empty body or any other reply gives
	 * false.
	 */
	public boolean login(String user,String pass) {
		// Starts as an empty string so that a request that throws still reaches the comparison
		// below and returns false.
		String line = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://sync-portal.example/v3/external/login.php");
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("username",user));
			params.add(new BasicNameValuePair("password",pass));
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				line = reader.readLine();
			}
			// Releases the client's connections; it is skipped when an earlier step throws.
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// readLine returns null for a body with no lines, hence the null check before lowercasing.
		if (line != null && line.toLowerCase().equals("yes")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Folder step: the chooser updates dir and the label, and the Sync button moves on only after
	 * a folder has been picked.
	 */
	public class SetDirectoryPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		JButton selectBtn = new JButton("Choose folder...");
		JButton nextBtn = new JButton("Sync!");
		/**
		 * new File(".") marks "nothing chosen yet", and the Sync button tests for it.
		 */
		public File dir = new File(".");
		JLabel selectedDir;
		JLabel resultsLabel = new JLabel("");
		JFileChooser fc;
		public SetDirectoryPanel() {
			JPanel largePanel = new JPanel();
			SpringLayout layout = new SpringLayout();
			this.setLayout(layout);
			JLabel l1 = new JLabel("Choose the folder you want to sync to: ");
			selectedDir = new JLabel("No folder chosen");
			selectBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					fc = new JFileChooser();
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					// dir and the label change only when the dialog is approved with a selection,
					// so cancelling keeps any earlier choice.
					if (fc.showSaveDialog(getContentPane()) == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
						dir = fc.getSelectedFile();
						selectedDir.setText(dir.getAbsolutePath());
					}
				}
			});
			nextBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Either test counts as no choice: dir still equals the initial "." marker, or
					// the label still has its initial text.
					if (dir.equals(new File(".")) || selectedDir.getText().equals("No folder chosen")) {
						resultsLabel.setText("You haven't chosen a folder");
					}
					else {
						// Stored as an absolute path; it becomes the dir= line that writeNClose
						// writes.
						syncDir = dir.getAbsolutePath();
						finish();
					}
				}
			});
			largePanel.setLayout(new BoxLayout(largePanel,BoxLayout.Y_AXIS));
			largePanel.add(l1);
			largePanel.add(selectedDir);
			largePanel.add(selectBtn);
			largePanel.add(nextBtn);
			largePanel.add(resultsLabel);
			this.add(largePanel);
			l1.setFont(LFont.getFont(18));
			selectedDir.setFont(LFont.getFont(18));
			selectBtn.setFont(LFont.getFont(18));
			nextBtn.setFont(LFont.getFont(18));
			resultsLabel.setFont(LFont.getFont(18));
			resultsLabel.setForeground(Color.red);
			int distX = 50;
			int distY = 50;
			layout.putConstraint(SpringLayout.WEST, largePanel, distX, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.EAST, this, distX, SpringLayout.EAST, largePanel);
			layout.putConstraint(SpringLayout.NORTH, largePanel, distY, SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.SOUTH, this, distY, SpringLayout.SOUTH, largePanel);
			this.setLayout(layout);
		}
	}
	
	/**
	 * Each step method uses these references to remove the panel it is replacing.
	 */
	public JPanel welcomePanel;
	public JPanel loginPanel;
	public JPanel setDirPanel;
	public JPanel allDonePanel;
	
	/**
	 * The frame is 600 by 400, not resizable, and visible before the welcome panel is created,
	 * because WelcomePanel sizes itself from the content pane.
	 */
	public FirstTimeFrame() {
		this.setSize(600,400);
		this.setTitle("OBVOTOR Sync");
		this.setResizable(false);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Centres the frame on screen; on a 1920 by 1080 screen its top-left corner lands at
		// 960-300 = 660 and 540-200 = 340.
		this.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - this.getWidth() / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - this.getHeight() / 2);
		this.setVisible(true);
		welcomePanel = new WelcomePanel();
		this.getContentPane().add(welcomePanel);
	}
	
	/**
	 * Called by the Sync button after syncDir is set; it replaces the folder step with the closing
	 * screen.
	 */
	public void finish() {
		this.getContentPane().remove(setDirPanel);
		this.setSize(this.getWidth(),this.getHeight()+1);
		this.setSize(this.getWidth(),this.getHeight()-1);
		allDonePanel = new AllDonePanel();
		this.add(allDonePanel);
	}
	
	/**
	 * Closing screen, painted like the welcome screen; a mouse press blacks it out and then calls
	 * writeNClose.
	 */
	public class AllDonePanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		public boolean active = true;
		public AllDonePanel() {
			this.setSize(getContentPane().getSize());
			this.addMouseListener(new MouseListener() {
				@Override
				public void mouseClicked(MouseEvent arg0) {}
				@Override
				public void mouseEntered(MouseEvent arg0) {}
				@Override
				public void mouseExited(MouseEvent arg0) {}
				@Override
				public void mousePressed(MouseEvent arg0) {
					active = false;
					repaint();
					writeNClose();
				}
				@Override
				public void mouseReleased(MouseEvent arg0) {}
			});
		}
		
		@Override
		public void paintComponent(Graphics graphics) {
			if (active == true) {
				Graphics2D g;
				g=(Graphics2D) graphics;
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON));
				g.setRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
				g.setColor(new Color(238,238,238));
				g.fillRect(0,0,this.getWidth(),this.getHeight());
				g.setColor(new Color(0,102,204));
				g.fillRect(0,0,this.getWidth()/4,20);
				g.setColor(new Color(51,170,51));
				g.fillRect(this.getWidth()/4,0,this.getWidth()/4,20);
				g.setColor(new Color(102,51,204));
				g.fillRect(this.getWidth()/2,0,this.getWidth()/4,20);
				g.setColor(new Color(0,102,153));
				g.fillRect(3*this.getWidth()/4,0,this.getWidth()/4,20);
				g.setFont(LFont.getFont(30));
				FontMetrics fm1 = getFontMetrics(g.getFont());
				g.setColor(Color.black);
				g.drawString("Thanks!",this.getWidth()/2-(fm1.stringWidth("Thanks!"))/2,this.getHeight()/2-fm1.getHeight());
				g.setFont(LFont.getFont(18));
				FontMetrics fm2 = getFontMetrics(g.getFont());
				g.setColor(Color.black);
				g.drawString("OBVOTOR has been set up.",this.getWidth()/2-(fm2.stringWidth("OBVOTOR has been set up"))/2,this.getHeight()/2+2*fm2.getHeight());
				g.setColor(Color.black);
				// The exit hint sits three line heights below the vertical centre, one line below
				// the set-up message.
				g.drawString("Click anywhere to exit",this.getWidth()/2-(fm2.stringWidth("Click anywhere to exit"))/2,this.getHeight()/2+3*fm2.getHeight());
			}
			else {
				graphics.setColor(Color.black);
				graphics.fillRect(0,0,this.getWidth(),this.getHeight());
			}
		}
	}
	
	/**
	 * Writes three key=value lines (username, password, dir) to options.dat inside appdataDir,
	 * creating the file or replacing its contents, then hides and disposes the frame. If the file
	 * cannot be opened, for example because the folder does not exist, the stack trace is printed
	 * and the process exits with status 1.
	 */
	public void writeNClose() {
		try {
			PrintWriter writer = new PrintWriter(new File(appdataDir.getAbsolutePath()+File.separator+"options.dat"));
			writer.println("username="+user);
			writer.println("password="+pass);
			writer.println("dir="+syncDir);
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Reached only after a successful write; dispose releases the window without firing the
		// frame's EXIT_ON_CLOSE handling.
		this.setVisible(false);
		this.dispose();
	}
	
}
