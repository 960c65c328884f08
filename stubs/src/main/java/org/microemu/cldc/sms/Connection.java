// Stand-in for microemu-jsr-120's sms:// connection (same class name, found first on the classpath):
// the phone's radio. It makes newMessage/send work and prints "SMS to <recipient>: <text>".
package org.microemu.cldc.sms;

import java.util.Date;
import javax.wireless.messaging.*;

public class Connection implements MessageConnection, org.microemu.cldc.ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String addr) {
		return new TextMessage() {
			String to = addr, text;
			public String getPayloadText() { return text; }
			public void setPayloadText(String t) { text = t; }
			public String getAddress() { return to; }
			public void setAddress(String a) { to = a; }
			public Date getTimestamp() { return null; }
		};
	}

	public int numberOfSegments(Message m) { return 1; }

	public Message receive() { return null; }

	public void send(Message m) {
		String to = m.getAddress();
		System.out.println("SMS to " + to.replaceFirst("^sms://", "") + ": " + ((TextMessage) m).getPayloadText());
	}

	public void setMessageListener(MessageListener l) {}

	public void close() {}
}
