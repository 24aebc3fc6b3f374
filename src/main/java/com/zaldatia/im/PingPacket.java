/*
 * An IQ whose payload is a jabber:iq:version query with fixed name, version and OS values; type
 * and recipient are not set here.
 */
package com.zaldatia.im;

import org.jivesoftware.smack.packet.IQ;

public class PingPacket extends IQ
{
	
	private static final String NAMESPACE = "jabber:iq:version";

	public PingPacket()
	{
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"").append(NAMESPACE).append("\"").append(">");
		buf.append("<name>phoenix</name>").append("<version>1.0</version>").append("<os>Android</os>");
		buf.append("</query>");
		return buf.toString();
	}

}
