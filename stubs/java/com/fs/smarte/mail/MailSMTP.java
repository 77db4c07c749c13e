// Stand-in for the in-house framework's mail sender: one HTML mail through the SMTP server MAILSERVER.
package com.fs.smarte.mail;

import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSMTP {
	public void SendMailSMTP(String from, String to, String cc, String bcc, String subject, String detail,
			String postscript) throws Exception {
		SendMailSMTP(from, to, cc, bcc, subject, detail, postscript, null);
	}

	public void SendMailSMTP(String from, String to, String cc, String bcc, String subject, String detail,
			String postscript, String disclaimer) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", GlobalVariable.getVariable("MAILSERVER"));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null && cc.trim().length() > 0) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		if (bcc != null && bcc.trim().length() > 0) {
			message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		}
		message.setSubject(BeanUtility.nativeToUnicode(subject), "UTF-8");
		StringBuilder body = new StringBuilder();
		for (String part : new String[] { detail, postscript, disclaimer }) {
			if (part != null && part.length() > 0) {
				body.append("<P>").append(part);
			}
		}
		message.setContent(BeanUtility.nativeToUnicode(body.toString()), "text/html;charset=UTF-8");
		Transport.send(message);
	}
}
