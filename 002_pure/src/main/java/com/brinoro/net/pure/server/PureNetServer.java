/*
 * Reads server settings from conf/purenet-server.properties, turns each id in the comma-separated
 * "servers" list into a ServerInfo, then builds, configures and initializes one PureServer per
 * entry according to its type. The constructor does all of this setup. main then starts every
 * server in list order and registers a shutdown hook that stops them. Settings already present as
 * system properties take precedence over the file, and every later lookup reads system properties.
 * Any configuration, creation or start failure prints a message and ends the JVM with exit status
 * 2.
 */
package com.brinoro.net.pure.server;

import com.brinoro.net.ip.IPSocketNativeUtil;
import com.brinoro.net.pure.server.impl.PureSslServer;
import com.brinoro.net.pure.server.impl.PureTcpServer;
import com.brinoro.net.pure.server.impl.PureUdpServer;
import com.brinoro.net.pure.server.oio.PureOioTcpServer;
import com.brinoro.net.pure.server.util.PureServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PureNetServer {

	/**
	 * Relative path, so it is resolved against the process working directory.
	 */
	private final static String SERVERS_PROP_PATH = "conf/purenet-server.properties";
	
	private final static String DEBUG_PROP_KEY = "debug";
	private final static String SERVERS_PROP_KEY = "servers";
	private final static String SERVER_PREF_PROP_KEY = "server";
	
	/**
	 * Filled once by createServers during construction; start and stop both walk it in the order
	 * the ids appear in "servers".
	 */
	private List<PureServer> servers;
	
	public static void main(String[] args) throws Exception
	{
		final PureNetServer server = new PureNetServer();
		server.start();
		// The hook is only registered after start returns, so a start failure that calls fatal
		// exits before stop can run through it.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			
			@Override
			public void run() {
				server.stop();
			}
		});
	}
	
	/**
	 * Construction already reads files and builds servers, so creating an instance can terminate
	 * the JVM through fatal.
	 */
	PureNetServer()
	{
		init();
	}
	
	void init()
	{
		// Order matters: readProperties copies file values into system properties, which
		// initServersFromProperties then reads.
		readProperties();
		ServerInfo[] serverInfos = initServersFromProperties();
		createServers(serverInfos);
	}
	
	void createServers(ServerInfo[] serverInfos)
	{
		servers = new ArrayList<PureServer>();
		for(ServerInfo serverInfo : serverInfos)
		{
			try
			{
				// fatal exits the process, so one bad entry stops startup rather than leaving a
				// shorter list.
				servers.add(createServer(serverInfo));
			}
			catch(Exception ioe)
			{
				ioe.printStackTrace();
				fatal("Can't create server: " + serverInfo.getType());
			}
		}
	}
	
	void start()
	{
		for(PureServer server : servers)
		{
			try
			{
				// Servers are started one by one; a failure exits without stopping the ones
				// already started.
				server.start();
			}
			catch(Exception ioe)
			{
				ioe.printStackTrace();
				fatal("Can't start server: " + ioe.getMessage());
			}
		}
	}
	
	
	void stop()
	{
		for(PureServer server : servers)
		{
			server.stop();
		}
	}

	
	/**
	 * Picks the implementation by a case-insensitive type match ("tcp", "OioTcp", "udp", "ssl"),
	 * applies every ServerInfo setting, then calls init last so the server sees the full
	 * configuration.
	 */
	PureServer createServer(ServerInfo serverInfo)
	{
		PureServer server = null;
		
		if ("TCP".equalsIgnoreCase(serverInfo.getType()))
		{
			server = new PureTcpServer();
		}
        else if ("OIOTCP".equalsIgnoreCase(serverInfo.getType()))
        {
            server = new PureOioTcpServer();
        }
		else if ("UDP".equalsIgnoreCase(serverInfo.getType()))
		{
			server = new PureUdpServer();
		}
		else if ("SSL".equalsIgnoreCase(serverInfo.getType()))
		{
			server = new PureSslServer();
		}
		else
		{
			// fatal exits the process, so the following return is not reached in normal runs.
			fatal("Server of type: " + serverInfo.getType() + " not supported");
			return null;
		}
		
		// The -1 defaults for unset buffer sizes and datagram packet size are passed through
		// unchanged; what they mean is up to the server implementation.
		server.setLocalHost(serverInfo.getIp(), serverInfo.port);
		server.setBufferSizes(serverInfo.getSendBufferSize(), serverInfo.getReceiveBufferSize());
		server.setBacklog(serverInfo.getBacklog());
		server.setIpTransparent(serverInfo.getSockOptIpTransparent());
		//load native library on demand
		if(serverInfo.getSockOptIpTransparent())
		{
			try 
			{
				// The native library is loaded only for servers that request IP_TRANSPARENT, and
				// before init runs.
				IPSocketNativeUtil.loadLibrary();
			} 
			catch (IOException e) 
			{
				fatal("Failed to load native library libpuresock.so (required for IP_TRANSPARENT)");
			}
		}
		server.setDatagramPacketSize(serverInfo.getDatagramPacketSize()	);
		server.setStatistics(serverInfo.getStatisticsInterval(), serverInfo.getStatisticsPath());
		server.init();
		
		return server;
	}
	
	/**
	 * Prints the message and exits with status 2; callers rely on this never returning normally.
	 */
	private static void fatal(String msg)
	{
		System.err.println(msg);
		System.err.println("Exiting...");
		System.exit(2);
	}

	private static void readProperties()
	{
		File propsFile = new File(SERVERS_PROP_PATH);
		if(!propsFile.exists())
		{
			fatal("Cant read server properties: " + SERVERS_PROP_PATH);
		}
		Properties serverProps = new Properties();
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(propsFile)))
		{
			serverProps.load(in);
		}
		catch (IOException e) {
			fatal("Can not read server properties: " + SERVERS_PROP_PATH);
		}
		Set<String> propNames = serverProps.stringPropertyNames(); 
		// A value already set as a system property, for example -Dservers=a on the command line,
		// wins over the same key in the file.
		for(String propName : propNames)
		{
			String value = System.getProperty(propName);
			if(value == null)
			{
				System.setProperty(propName, serverProps.getProperty(propName));
			}
		}
	}
	
	private static ServerInfo[] initServersFromProperties()
	{
		String serversString = System.getProperty(SERVERS_PROP_KEY);
		if(serversString == null)
		{
			fatal("No servers to start!");
		}
		List<String> serverList = new ArrayList<String>();
		
		// Empty tokens are dropped, so "a,,b" yields a and b. Spaces are kept, so "a, b" looks up
		// keys such as "server. b.type".
		StringTokenizer st = new StringTokenizer(serversString, ",", false);
		while(st.hasMoreTokens())
		{
			serverList.add(st.nextToken());
		}
		
		List<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
		
		for(String serverId : serverList)
		{
			// Each setting lives under server.<id>.<name>, e.g. id tcp1 gives server.tcp1.type and
			// server.tcp1.port.
			String propKey = SERVER_PREF_PROP_KEY + '.'+ serverId+".type";
	
			String type = System.getProperty(propKey);
			
			if(type == null)
			{
				fatal("Server type: " + propKey + " missing.");
			}
			
		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".port";
			
			// Integer.getInteger returns the default when the key is missing or not a decimal
			// integer, so a missing, malformed or literal -1 port all end in fatal.
			int port = Integer.getInteger(propKey, -1);

			if(port == -1)
			{
				fatal("Server port: " + propKey + " missing.");
			}

		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".ip";
		    // May be null when no ip is configured.
		    String ip = System.getProperty(propKey);

		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".ip.transparent";
		    // Only the text "true", in any letter case, turns the option on.
		    boolean sockOptIpTransparent = Boolean.valueOf(System.getProperty(propKey, "false"));
			
		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".receiveBufferSize";
		    int receiveBufferSize = Integer.getInteger(propKey, -1);
		    
		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".sendBufferSize";
		    int sendBufferSize = Integer.getInteger(propKey, -1);
		    
		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".backlog";
		    // Defaults when unset: backlog 50, statistics interval 30, buffer sizes and datagram
		    // packet size -1, statistics path null.
		    int backlog = Integer.getInteger(propKey, 50);
		    
		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".datagramPacketSize";
		    int datagramPacketSize = Integer.getInteger(propKey, -1);
		    
		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".stats.interval";
		    int statisticsInterval = Integer.getInteger(propKey, 30);

		    propKey = SERVER_PREF_PROP_KEY + '.' + serverId+ ".stats.path";
		    String statisticsPath = System.getProperty(propKey);
		    
		    serverInfos.add(new ServerInfo(type, ip, port, sendBufferSize, receiveBufferSize, backlog, datagramPacketSize, statisticsInterval, statisticsPath, sockOptIpTransparent));
		}

		// Entries keep the order of the "servers" list; an id listed twice produces two servers
		// with identical settings.
		return serverInfos.toArray(new ServerInfo[serverInfos.size()]);
	}
	
	/**
	 * One parsed server entry. Only the constructor assigns the fields, so an instance does not
	 * change after parsing.
	 */
	static class ServerInfo
	{
		private String type;
		private String ip;
		private int port;
		private int sendBufferSize;
		private int receiveBufferSize;
		private int backlog;
		private int datagramPacketSize;
		private int statisticsInterval;
		private String statisticsPath;
		private boolean sockOptIpTransparent;
		
		ServerInfo(String type, String ip, int port, int sendBufferSize, int receiveBufferSize, int backlog, int datagramPacketSize, int statisticsInterval, String statisticsPath, boolean sockOptIpTransparent)
		{
			this.type = type;
			this.ip = ip;
			this.port = port;
			this.sendBufferSize = sendBufferSize;
			this.receiveBufferSize = receiveBufferSize;
			this.backlog = backlog;
			this.datagramPacketSize = datagramPacketSize;
			this.statisticsInterval = statisticsInterval;
			this.statisticsPath = statisticsPath;
			this.sockOptIpTransparent = sockOptIpTransparent;
		}
		
		public String getType()
		{
			return type;
		}
		
		public String getIp()
		{
			return ip;
		}
		
		public int getPort()
		{
			return port;
		}
		
		public int getSendBufferSize()
		{
			return sendBufferSize;
		}
		
		public int getReceiveBufferSize()
		{
			return receiveBufferSize;
		}
		
	    int getBacklog()
	    {
	    	return backlog;
	    }

		int getDatagramPacketSize() 
		{
			return datagramPacketSize;
		}
		
		int getStatisticsInterval()
		{
			return statisticsInterval;
		}

		String getStatisticsPath()
		{
			return statisticsPath;
		}
		
        boolean getSockOptIpTransparent()
        {
        	return sockOptIpTransparent;
        }
	}


}
