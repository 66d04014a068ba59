/*
 * Starts an SSH server on a fixed local port, creates a random user there and logs in with the
 * ch.ethz.ssh2 client using that user's password. A small text file is then pushed over SCP. The
 * test reads the server's stored copy for that user and checks that its text equals what was sent.
 * The key storage handed to start reads no key pair and reports every write as not done.
 */
package com.renretec.linkserver.plugin.device.ip.sshd;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.ByteArrayFile;
import com.renretec.linkserver.plugin.device.ip.ssh.KeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHHelper;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestSSHServer {

	Logger logger = Logger.getLogger(getClass().getName());

	static final int TEST_SSH_PORT = 60022;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Sends log4j output to the console and loads English resources before any test runs.
		BasicConfigurator.configure();
		Lres.reinit(Locale.ENGLISH);
	}

	@Test
	public void testSCPCommand() throws Exception {
		logger.info("testSCPCommand");
		SSHServer sshd = new SSHServer(new AbstractFileServer.ServerAddress() {

			@Override
			public String getLocalAddress() {
				return "localhost";
			}

		});
		sshd.start(TEST_SSH_PORT, new KeyStorage() {

			@Override
			public boolean writeKeyPair(String keyType, KeyPair keyPair) {
				return false;
			}

			@Override
			public KeyPair readKeyPair(String keyType) {
				return null;
			}
		});
		String user = sshd.createRandomUser();
		String password = sshd.getUserPassword(user);

		Connection conn;
		conn = new Connection("localhost", TEST_SSH_PORT);
		// A null host key verifier accepts whatever key the server offers, and both timeouts are
		// 30 seconds.
		conn.connect(null, 30000, 30000);
		Assert.assertTrue("Authentcation error", conn.authenticateWithPassword(user, password));
		Session sess = conn.openSession();
		String config = new String("version 12.2\r\n" + "service timestamps debug datetime msec\r\n"
				+ "ip subnet-zero\r\n" + "interface FastEthernet0/0\r\n" + " ip address 192.168.1.201 255.255.255.0\r\n"
				+ " duplex auto\r\n" + " speed auto\r\n" + "interface Serial0/0\r\n" + " no ip address\r\n"
				+ " shutdown\r\n");
		// ISO-8859-1 is used here and again when reading the stored file, so each byte maps to one
		// character and the comparison is exact.
		InputStream reader = new ByteArrayInputStream(config.getBytes("ISO-8859-1"));

		SSHHelper.sendFileViaScp(sess, reader, "config.cfg", "0444");
		ByteArrayFile ccmFile = sshd.getFile("config.cfg", user);
		Assert.assertEquals("Sent and recieved files are different", config, ccmFile.toString("ISO-8859-1"));

		conn.close();
		sshd.stop();
	}

}
