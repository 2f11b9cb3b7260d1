package sand.mail;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.mail.Message;
import javax.mail.MessagingException;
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

	// 超时（毫秒），免得后台线程挂住
	private static final String TIMEOUT = "10000";

	// 单个后台线程依次发送，守护线程不挡住停机
	private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "mail-sender");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * 在后台线程发送；没配 SMTP 服务器时只记日志
	 */
	public static void sendMailAsyn(final Email email) {
		if (email == null) {
			return;
		}
		final String host = GlobalConfig.readProperty("mail.smtp.host");
		if (isBlank(host)) {
			logger.warn("未配置 mail.smtp.host，邮件不发送: " + email.getSubject() + " -> " + email.getToAddress());
			return;
		}
		if (isBlank(email.getToAddress())) {
			logger.warn("收件人为空，邮件不发送: " + email.getSubject());
			return;
		}
		final String port = GlobalConfig.readProperty("mail.smtp.port");
		final String from = GlobalConfig.readProperty("mail.from");
		try {
			sender.execute(new Runnable() {
				public void run() {
					send(email, host.trim(), port, from);
				}
			});
		} catch (RuntimeException e) {
			logger.error("邮件发送任务提交失败: " + email.getSubject(), e);
		}
	}

	private static void send(Email email, String host, String port, String from) {
		try {
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.host", host);
			if (!isBlank(port)) {
				props.put("mail.smtp.port", port.trim());
			}
			props.put("mail.smtp.connectiontimeout", TIMEOUT);
			props.put("mail.smtp.timeout", TIMEOUT);
			props.put("mail.smtp.writetimeout", TIMEOUT);
			Session session = Session.getInstance(props);

			MimeMessage msg = new MimeMessage(session);
			if (!isBlank(from)) {
				msg.setFrom(new InternetAddress(from.trim()));
			} else {
				msg.setFrom();
			}
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getToAddress().trim()));
			msg.setSubject(email.getSubject() == null ? "" : email.getSubject(), "UTF-8");
			msg.setText(email.getContent() == null ? "" : email.getContent(), "UTF-8");
			msg.setSentDate(new Date());
			Transport.send(msg);
			logger.info("邮件已发送: " + email.getSubject() + " -> " + email.getToAddress());
		} catch (MessagingException e) {
			logger.error("邮件发送失败: " + email.getSubject() + " -> " + email.getToAddress(), e);
		} catch (RuntimeException e) {
			logger.error("邮件发送出错: " + email.getSubject() + " -> " + email.getToAddress(), e);
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().equals("");
	}
}
