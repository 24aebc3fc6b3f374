/*
 * An IQ whose child is a fixed jabber:iq:version query; the sender sets type and target, as
 * PingServer does.
 */
package com.zaldatia.im.utils;

import org.jivesoftware.smack.packet.IQ;

public class PingPacket extends IQ{

	@Override
	public String getChildElementXML() {
	StringBuilder sb = new StringBuilder();
	sb.append("<query xmlns=\"jabber:iq:version\">")
	.append("<name>phoenix</name>")
	.append("<version>1.0</version>")	
	.append("<os>Android</os>")
	.append("</query>");
	return sb.toString();	
	}

}
