package sand.depot.business.document;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * 图片缩略图：按比例缩放到指定框内，写在原图旁边（body_n.suffix），可加水印
 */
public class Thumbnail {
	private static Logger logger = Logger.getLogger(Thumbnail.class);
	private File srcFile;
	private BufferedImage srcImage;
	private boolean watermark = false;

	public Thumbnail(File f) throws IOException {
		srcFile = f;
		srcImage = ImageIO.read(f);
		if (srcImage == null) {
			throw new IOException("无法识别的图片格式: " + f.getPath());
		}
	}

	public static boolean isPicture(String filename) {
		return filename.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)$");
	}

	public void setWatermark(boolean watermark) {
		this.watermark = watermark;
	}

	public int getSrcWidth() {
		return srcImage.getWidth();
	}

	/**
	 * 按比例缩放到 w x h 框内，写出第 n 个副本
	 */
	public void resizeFix(int w, int h, int n) throws IOException {
		double scale = Math.min((double) w / srcImage.getWidth(), (double) h / srcImage.getHeight());
		int tw = Math.max(1, (int) Math.round(srcImage.getWidth() * scale));
		int th = Math.max(1, (int) Math.round(srcImage.getHeight() * scale));
		String name = srcFile.getName();
		String suffix = Document.getFileSuffix(name);
		String format = suffix.equals(".jpg") ? "jpeg" : suffix.substring(1);
		boolean alpha = format.equals("png") || format.equals("gif");
		BufferedImage out = new BufferedImage(tw, th, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(srcImage, 0, 0, tw, th, null);
		File mark = new File(Document.WATERMARK_PATH);
		if (watermark && mark.isFile()) {
			BufferedImage m = ImageIO.read(mark);
			g.drawImage(m, Math.max(0, tw - m.getWidth()), Math.max(0, th - m.getHeight()), null);
		}
		g.dispose();
		File target = new File(srcFile.getParentFile(), Document.getFileBody(name) + "_" + n + suffix);
		ImageIO.write(out, format, target);
		logger.info("缩略图 " + target.getPath() + " " + tw + "x" + th);
	}
}
