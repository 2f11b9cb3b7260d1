package sand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The annex library (Document, Thumbnail, Instrument) through a test handler run by the dispatcher.
 */
public class DocumentTest extends WebTestBase {

	static File file(String name, byte[] data) throws Exception {
		File dir = Files.createTempDirectory("doc").toFile();
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	static File picture(String name, int w, int h) throws Exception {
		File f = file(name, new byte[0]);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	@Test
	public void uploadCopyDelete() throws Exception {
		Browser zhang = new Browser("zhang", "zhang");
		String biz = "B" + uniq();
		File f = file("a" + uniq() + ".txt", "hello".getBytes());
		String listed = zhang.multipart("/doc.DocAH.upload", f, "bizid", biz, "size", "1");
		assertTrue(listed.matches("ANNE\\d+=" + f.getName() + ";"));
		String id = listed.substring(0, listed.indexOf('='));
		assertTrue(zhang.multipart("/doc.DocAH.upload", file("big.txt", new byte[1024 * 1024 + 1]), "bizid", biz, "size", "1")
				.contains("你上传的文件超过了1M的限制"));
		String copy = zhang.post("/doc.DocAH.copy", "bizid", biz, "to", "C" + biz);
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(copy).toPath()));
		assertTrue(zhang.post("/doc.DocAH.list", "bizid", "C" + biz).matches("ANNE\\d+=" + f.getName() + ";"));
		assertEquals("只有该文件的上传者才有权删除该文件", new Browser("li", "li").post("/doc.DocAH.delete", "annexid", id));
		assertEquals("", zhang.post("/doc.DocAH.delete", "annexid", id, "bizid", biz));
		String two = zhang.multipart("/doc.DocAH.uploads", f, "bizid", "U" + biz);
		assertTrue(two.contains("=" + f.getName() + ";") && two.split(";").length == 2);
	}

	@Test
	public void thumbnails() throws Exception {
		Browser zhang = new Browser("zhang", "zhang");
		String biz = "T" + uniq();
		String listed = zhang.multipart("/doc.DocAH.upload", picture("p.png", 460, 300), "bizid", biz, "size", "1");
		String path = zhang.post("/doc.DocAH.thumb", "annexid", listed.substring(0, listed.indexOf('=')), "type", "teampic");
		BufferedImage t1 = ImageIO.read(new File(path.replace(".png", "_1.png")));
		assertEquals(230, t1.getWidth());
		assertEquals(150, t1.getHeight());
		assertEquals(194, ImageIO.read(new File(path.replace(".png", "_2.png"))).getWidth());
		listed = zhang.multipart("/doc.DocAH.upload", picture("n.png", 200, 100), "bizid", biz, "size", "1");
		assertEquals("优任务图片宽度最小值为280,你上传的图片不符合要求",
				zhang.post("/doc.DocAH.thumb", "annexid", listed.replaceAll(".*?(ANNE\\d+)=n.png.*", "$1"), "type", "taskpic"));
	}

	@Test
	public void sameNameIsRefused() throws Exception {
		Browser li = new Browser("li", "li");
		String name = "same" + uniq() + ".txt";
		assertEquals("stored", li.multipart("/doc.DocAH.sameName", file(name, "1".getBytes())));
		assertEquals("该文件在服务器上有重名文件，请更改名字再上传：" + name, li.multipart("/doc.DocAH.sameName", file(name, "2".getBytes())));
	}
}
