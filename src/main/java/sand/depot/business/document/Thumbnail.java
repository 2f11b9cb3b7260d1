package sand.depot.business.document;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * 图片缩略图：按比例缩放到指定框内，写在原图旁边（body_n.suffix），可加水印。
 * 只用 java.awt / ImageIO，可在 headless 下运行。
 */
public class Thumbnail {

	private static Logger logger = Logger.getLogger(Thumbnail.class);

	private static final String[] PICTURE_SUFFIXES = { "jpg", "jpeg", "png", "gif", "bmp" };

	private final File srcFile;

	private final BufferedImage srcImage;

	private final int srcWidth;

	private final int srcHeight;

	private boolean watermark = false;

	public Thumbnail(File f) throws IOException {
		if (f == null || !f.isFile()) {
			throw new IOException("图片文件不存在: " + f);
		}
		BufferedImage img = ImageIO.read(f);
		if (img == null) {
			throw new IOException("无法识别的图片格式: " + f.getPath());
		}
		this.srcFile = f;
		this.srcImage = img;
		this.srcWidth = img.getWidth();
		this.srcHeight = img.getHeight();
	}

	/**
	 * 按后缀判断是否图片（jpg, jpeg, png, gif, bmp，不分大小写）
	 */
	public static boolean isPicture(String filename) {
		if (filename == null) {
			return false;
		}
		String name = filename.trim().toLowerCase();
		for (String s : PICTURE_SUFFIXES) {
			if (name.endsWith("." + s)) {
				return true;
			}
		}
		return false;
	}

	public void setWatermark(boolean watermark) {
		this.watermark = watermark;
	}

	public int getSrcWidth() {
		return srcWidth;
	}

	/**
	 * 按比例缩放到 w x h 框内，写出第 n 个副本：原名 body_n.suffix，与原图同目录、同格式
	 */
	public void resizeFix(int w, int h, int n) throws IOException {
		if (w <= 0 || h <= 0) {
			throw new IOException("缩略图尺寸不正确: " + w + "x" + h);
		}
		String name = srcFile.getName();
		int dot = name.lastIndexOf('.');
		String body = dot == -1 ? name : name.substring(0, dot);
		String suffix = dot == -1 ? "" : name.substring(dot);
		String format = formatOf(suffix);
		if (format == null) {
			throw new IOException("不支持的图片格式: " + name);
		}

		// 按比例放进框内
		double scale = Math.min((double) w / srcWidth, (double) h / srcHeight);
		int tw = Math.max(1, (int) Math.round(srcWidth * scale));
		int th = Math.max(1, (int) Math.round(srcHeight * scale));

		boolean alpha = format.equals("png") || format.equals("gif");
		BufferedImage out = scale(srcImage, tw, th, alpha);

		if (watermark) {
			drawWatermark(out);
		}

		File target = new File(srcFile.getParentFile(), body + "_" + n + suffix);
		if (!ImageIO.write(out, format, target)) {
			throw new IOException("没有可用的图片写出器: " + format);
		}
		logger.info("缩略图 " + target.getPath() + " " + tw + "x" + th);
	}

	/** 后缀对应的 ImageIO 格式名，不支持时为 null */
	private static String formatOf(String suffix) {
		String s = suffix.toLowerCase();
		if (s.equals(".jpg") || s.equals(".jpeg")) {
			return "jpeg";
		}
		if (s.equals(".png")) {
			return "png";
		}
		if (s.equals(".gif")) {
			return "gif";
		}
		if (s.equals(".bmp")) {
			return "bmp";
		}
		return null;
	}

	/**
	 * 缩放；缩小超过一半时逐步减半，画质较好。
	 * 无透明通道的格式（jpg/bmp）用 RGB，先铺白底。
	 */
	private static BufferedImage scale(BufferedImage src, int tw, int th, boolean alpha) {
		int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		BufferedImage cur = src;
		int cw = src.getWidth();
		int ch = src.getHeight();
		do {
			int nw = cw / 2 >= tw ? cw / 2 : tw;
			int nh = ch / 2 >= th ? ch / 2 : th;
			if (cw <= tw || ch <= th) {
				// 放大或只剩一步：直接到目标尺寸
				nw = tw;
				nh = th;
			}
			BufferedImage next = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = next.createGraphics();
			try {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g.setComposite(AlphaComposite.Src);
				g.drawImage(cur, 0, 0, nw, nh, null);
			} finally {
				g.dispose();
			}
			cur = next;
			cw = nw;
			ch = nh;
		} while (cw != tw || ch != th);

		if (alpha) {
			return cur;
		}
		BufferedImage rgb = new BufferedImage(tw, th, type);
		Graphics2D g = rgb.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, tw, th);
			g.drawImage(cur, 0, 0, null);
		} finally {
			g.dispose();
		}
		return rgb;
	}

	/**
	 * 在右下角画水印（Document.WATERMARK_PATH）；文件没有或读不出时跳过
	 */
	private static void drawWatermark(BufferedImage out) {
		String path = Document.WATERMARK_PATH;
		if (path == null || path.trim().equals("")) {
			return;
		}
		File markFile = new File(path.trim());
		if (!markFile.isFile()) {
			logger.warn("水印文件不存在，跳过: " + markFile.getPath());
			return;
		}
		BufferedImage mark;
		try {
			mark = ImageIO.read(markFile);
		} catch (IOException e) {
			logger.warn("水印文件读取失败，跳过: " + markFile.getPath(), e);
			return;
		}
		if (mark == null) {
			logger.warn("水印文件格式无法识别，跳过: " + markFile.getPath());
			return;
		}
		int mw = mark.getWidth();
		int mh = mark.getHeight();
		// 水印比图大时按比例缩小
		if (mw > out.getWidth() || mh > out.getHeight()) {
			double s = Math.min((double) out.getWidth() / mw, (double) out.getHeight() / mh);
			mw = Math.max(1, (int) (mw * s));
			mh = Math.max(1, (int) (mh * s));
		}
		Graphics2D g = out.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setComposite(AlphaComposite.SrcOver);
			g.drawImage(mark, out.getWidth() - mw, out.getHeight() - mh, mw, mh, null);
		} finally {
			g.dispose();
		}
	}
}
