/*
 * Stand-in for the phone's SMS sending: it shadows microemu-jsr-120's
 * org.microemu.cldc.sms.Connection (whose open returns null, so no message can be sent) when it
 * comes first on the classpath. MicroEmulator loads it for "sms://" addresses. It sends nothing:
 * each message "sent" is printed to stdout and appended to the file named by the system property
 * sms.file (target/sms.txt unless set) in UTF-8, one line per message: time, number, text (line
 * breaks written as \n).
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text message = new Text();
		message.address = address;
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in receives nothing");
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress().substring("sms://".length());
		String line = new Date() + "\t" + number + "\t" + ((TextMessage) message).getPayloadText().replace("\n", "\\n");
		System.out.println("SMS sent: " + line);
		File path = new File(System.getProperty("sms.file", "target/sms.txt")).getAbsoluteFile();
		path.getParentFile().mkdirs();
		Writer file = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
		file.write(line + "\n");
		file.close();
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	static class Text implements TextMessage {

		String address;

		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
