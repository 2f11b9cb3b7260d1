package sand.mail;

/**
 * 一封邮件：收件人（多个用逗号分开）、主题、正文
 */
public class Email {

	private String toAddress;

	private String subject;

	private String content;

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
