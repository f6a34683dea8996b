package com.belronia.module.ping;

/**
 * The values of one ping run, filled by the ping page and read by Ping.
 */
public class PingOptions {
	public boolean b_niaudpecho = false;
	public int traffictime_msec = 0;
	private int pingType = 0;
	private int server_port = 7;
	private int count = 4;
	private int sendByte = 56;
	private int timeToLive = 64;
	private int timeoutMillis = 1000;
	private int timeInterval = 1000;
	private String host;

	public int getPingType() { return pingType; }
	public void setPingType(int pingType) { this.pingType = pingType; }
	public int getServer_port() { return server_port; }
	public void setServer_port(int server_port) { this.server_port = server_port; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public int getSendByte() { return sendByte; }
	public void setSendByte(int sendByte) { this.sendByte = sendByte; }
	public int getTimeToLive() { return timeToLive; }
	public void setTimeToLive(int timeToLive) { this.timeToLive = timeToLive; }
	public int getTimeoutMillis() { return timeoutMillis; }
	public void setTimeoutMillis(int timeoutMillis) { this.timeoutMillis = timeoutMillis; }
	public int getTimeInterval() { return timeInterval; }
	public void setTimeInterval(int timeInterval) { this.timeInterval = timeInterval; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
}
