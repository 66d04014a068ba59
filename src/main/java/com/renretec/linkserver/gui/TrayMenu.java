/*
 * Builds a system-tray icon whose popup menu lets a local user control the running server: open
 * its web control center, launch or download the desktop client, open help and the product site,
 * view the activation key and the server event log, restart it in service mode, and stop it. start
 * assembles the menu through the private factory methods, each of which attaches an anonymous
 * listener that calls Server or opens a browser, dialog or local program. The icon is kept in one
 * field so that stop can remove it later, and both the add and the remove run on the Swing event
 * thread.
 */
package com.renretec.linkserver.gui;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.BrowseHelper;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.LicenseManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class TrayMenu {
	/**
	 * Base file name looked for in the server home directory; each entry of EXECUTABLE_EXTENSIONS
	 * is appended to it in turn.
	 */
	private static final String CLIENT_LAUNCHER_FILE_NAME = "ag_client";
	/**
	 * The order matters because the first existing file wins: a .exe beats a .sh, and the empty
	 * string finally tries the bare name.
	 */
	private static final List<String> EXECUTABLE_EXTENSIONS = Arrays.asList(".exe", ".sh", "");

	/**
	 * Set only once start has built the icon, and stays null when there is no system tray or start
	 * failed earlier, which makes stop do nothing.
	 */
	private TrayIcon trayIcon = null;

	/**
	 * Returns quietly when there is no system tray. Any failure while building the menu or the
	 * icon is rethrown wrapped.
	 */
	public void start() throws AggreGateException {
		if (!SystemTray.isSupported())
			return;
		
		try {
			PopupMenu menu = new PopupMenu();

			// Items that open a browser, a dialog or a local program are offered only when
			// java.awt.Desktop is available; restart and stop do not depend on it.
			if (Desktop.isDesktopSupported()) {
				if (Server.getConfig().isWebDesktopEnabled())
					menu.add(createOpenServerControlCenterItem());
									
				// A locally installed client launcher replaces the download link, so only one of
				// these two items is ever added.
				String launcher = getClientLauncher();
				if (launcher != null)
					menu.add(createLaunchClientItem(launcher));
				else
					menu.add(createDownloadClientItem());
				
				menu.add(createOpenHelpItem());
				menu.add(createOpenAggreGateSiteItem());
				menu.addSeparator();
				menu.add(createViewActivationKeyItem());
				menu.add(createViewServerLogItem());
				menu.addSeparator();
			}

			// Restart is offered only in service mode, and stop is always the last item.
			if (Server.getRuntimeConfig().isServiceMode())
				menu.add(createRestartItem());
			
			menu.add(createStopItem());

			ImageIcon icon = ResourceManager.getImageIcon(Util.getTrayIconId("tray"));

			// The tooltip is the localized server product name followed by a fixed version string.
			trayIcon = new TrayIcon(icon.getImage(), Cres.get().getString("productServer") + " v" + "5.01.00", menu);
			trayIcon.setImageAutoSize(true);

			// Adding the icon is queued on the Swing event thread, so start returns before the
			// icon appears and an add failure is only logged.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						SystemTray.getSystemTray().add(trayIcon);
					} catch (Exception ex) {
						Log.GUI.error("Error installing tray menu ICON", ex);
					}
				}
			});
		} catch (Exception ex) {
			throw new AggreGateException(ex.getMessage(), ex);
		}
	}
	
	public void stop() {
		// The removal is queued on the same event queue as the add in start, so an add that is
		// still pending runs before this remove.
		if (trayIcon != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					SystemTray.getSystemTray().remove(trayIcon);
				}				
			});		
	}
	
	private MenuItem createStopItem() {
		MenuItem exit = new MenuItem(Lsres.get().getString("srvStopServer"));
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Log.GUI.debug("'Stop server' action selected from tray menu");
				Server.stop();
			}
		});
		return exit;
	}

	private MenuItem createRestartItem() {
		MenuItem restart = new MenuItem(Lsres.get().getString("srvRestartServer"));
		restart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Log.GUI.debug("'Restart server' action selected from tray menu");
				Server.restart();
			}
		});
		return restart;
	}	

	private MenuItem createViewServerLogItem() {
		MenuItem viewLog = new MenuItem(Lsres.get().getString("trayViewServerLog"));
		viewLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Builds an event-log component over the server's administration log entity, using
				// the server caller controller and fresh user settings, and starts it before
				// placing it in a dialog.
				EventLog el = new EventLog(Server.getContextManager(), Server.getCallerController(), new UserSettings(), new EntityList("administration", "log"),
						true, false, false, false, false, true, false, false);

				el.setIgnoreListenerCode(true);
				el.start(false);

				OkCancelDialog dial = new OkCancelDialog(null, Cres.get().getString("elEventLog"), true, false);
				dial.getContentPane().add(el, BorderLayout.CENTER);
				dial.setPackOnRun(false);
				dial.setSize(1000, 600);
				dial.setIconImages(Util.getIconImages("server", Arrays.asList(16, 24, 32, 48, 64, 128)));
				dial.run();
			}
		});
		return viewLog;
	}
	
	private MenuItem createViewActivationKeyItem() {
		MenuItem viewKey = new MenuItem(Lsres.get().getString("trayViewActivationKey"));
		viewKey.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Shows the key returned by LicenseManager in a dialog centered on screen; any
					// failure is logged as a warning and does not reach the AWT thread.
					ActivationKeyDialog dial = new ActivationKeyDialog(LicenseManager.getKey());
					GuiUtils.center(dial, true);
					dial.setVisible(true);
				} catch (Exception ex) {
					Log.GUI.warn("Error opening help in browser: ", ex);
				}
			}
		});
		return viewKey;
	}
	
	private MenuItem createOpenAggreGateSiteItem() {
		MenuItem site = new MenuItem(MessageFormat.format(Lsres.get().getString("trayOpenSite"), Cres.get().getString("product")));
		site.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The URL comes from localized resources, and the configured home directory is
					// passed along to BrowseHelper; a malformed URI and a browse failure both end
					// in the warning below.
					BrowseHelper.browse(new URI(Cres.get().getString("urlProduct")), ComponentHelper.getConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening AggreGate website in browser: ", ex);
				}
			}
		});
		return site;
	}

	private MenuItem createOpenHelpItem() {
		MenuItem help = new MenuItem(Lsres.get().getString("trayOpenHelp"));
		help.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					BrowseHelper.browse(new URI(Cres.get().getString("urlDocumentation")), ComponentHelper.getConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening help in browser: ", ex);
				}
			}
		});
		return help;
	}

	private MenuItem createLaunchClientItem(final String launcher) {
		MenuItem launchClient = new MenuItem(MessageFormat.format(Lsres.get().getString("trayLaunchClient"), Cres.get().getString("productClient")));
		launchClient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				try {
					Log.GUI.info("Launching Client (" + launcher + ")");
					// The single-element array form keeps a launcher path that contains spaces
					// from being split into separate arguments.
					Process process = Runtime.getRuntime().exec(new String[] { launcher });

					// The output and error streams are each drained on their own thread so the
					// child process never stalls writing to a full pipe; what they carry is
					// discarded.
					new StreamGobbler(process.getInputStream()).start();
		            new StreamGobbler(process.getErrorStream()).start();
				} catch (Exception ex) {
					Log.GUI.warn("Error launching Client: " + ex.getMessage(), ex);
				}													
			}
		});
		return launchClient;
	}

	private MenuItem createDownloadClientItem() {
		MenuItem getClient = new MenuItem(MessageFormat.format(Lsres.get().getString("trayClientDownloads"), Cres.get().getString("productClient")));
		getClient.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					BrowseHelper.browse(new URI(Cres.get().getString("urlDownload")), ComponentHelper.getConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening Client download page in browser: ", ex);
				}
			}
		});
		return getClient;
	}

	private MenuItem createOpenServerControlCenterItem() {
		MenuItem adm = new MenuItem(MessageFormat.format(Lsres.get().getString("trayOpenControlCenter"), Cres.get().getString("productServer")));
		adm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					
					String address = Server.getConfig().getServerIp().length() > 0 ? Server.getConfig().getServerIp() : "localhost";				
					String url = "https://" + address + ":" + Server.getConfig().getWebAppsSslPort();
					
					BrowseHelper.browse(new URI(url), Server.getRuntimeConfig().getHomeDirectory());
				} catch (Exception ex) {
					Log.GUI.warn("Error opening server control center browser: ", ex);
				}													
			}
		});
		return adm;
	}

	/**
	 * Returns the full path of the first launcher file found in the runtime home directory, or
	 * null when none exists, and start uses null to offer the download item instead. No separator
	 * is inserted, so with home /opt/srv/ the paths tried are /opt/srv/ag_client.exe,
	 * /opt/srv/ag_client.sh and /opt/srv/ag_client.
	 */
	public static String getClientLauncher() {
		for (String extension : EXECUTABLE_EXTENSIONS) {
			String path = Server.getRuntimeConfig().getHomeDirectory() + CLIENT_LAUNCHER_FILE_NAME + extension;
			if (new File(path).exists())
				return path;		
		}

		return null;
	}

	
    /**
     * Reads one child-process stream to its end in the platform default charset and throws every
     * line away. The thread finishes when the process closes the stream, and any read error is
     * logged.
     */
    private class StreamGobbler extends Thread
    {
        private final InputStream is;
        
        public StreamGobbler(InputStream is) {
            this.is = is;
        }
        
        public void run() {
            try {        
            	InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                
                String line = null;
                // Drain the stream so the child process does not block on a full buffer
                while ( (line = br.readLine()) != null) {
                }   
            } catch (Exception ex) {
            	Log.CORE.error("Error during process output stream redirector", ex);
            }
        }
    }		
}
