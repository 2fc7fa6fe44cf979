/*
 * Lists the three transport choices: UDP, TCP and SSL.
 */
package com.brinoro.net.pure.protocol;

public enum IPProtocol {

	UDP, TCP, SSL
	
}
