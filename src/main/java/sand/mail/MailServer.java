package sand.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import sand.basic.GlobalConfig;

/**
 * 发邮件（JavaMail），SMTP 服务器取自配置 mail.smtp.host / mail.smtp.port / mail.from
 */
public class MailServer {
	private static Logger logger = Logger.getLogger(MailServer.class);

	/**
	 * 在后台线程发送；没配 SMTP 服务器时只记日志
	 */
	public static void sendMailAsyn(final Email email) {
		final String host = GlobalConfig.readProperty("mail.smtp.host");
		if (host == null || host.trim().equals("")) {
			logger.warn("未配置 mail.smtp.host，邮件不发送: " + email.getSubject());
			return;
		}
		new Thread("mail-sender") {
			public void run() {
				try {
					Properties props = new Properties();
					props.put("mail.smtp.host", host.trim());
					if (GlobalConfig.readProperty("mail.smtp.port") != null) {
						props.put("mail.smtp.port", GlobalConfig.readProperty("mail.smtp.port"));
					}
					MimeMessage msg = new MimeMessage(Session.getInstance(props));
					msg.setFrom(new InternetAddress(GlobalConfig.readProperty("mail.from")));
					msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getToAddress()));
					msg.setSubject(email.getSubject(), "UTF-8");
					msg.setText(email.getContent(), "UTF-8");
					Transport.send(msg);
					logger.info("邮件已发送: " + email.getSubject() + " -> " + email.getToAddress());
				} catch (Exception e) {
					logger.error("邮件发送失败: " + email.getSubject(), e);
				}
			}
		}.start();
	}
}
