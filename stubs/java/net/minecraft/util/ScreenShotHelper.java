// Stand-in for the game's ScreenShotHelper: saves the framebuffer as a PNG under screenshots/.
package net.minecraft.util;

import com.pririto.angelica.glsm.GLSMFramebuffer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;
import net.minecraft.client.shader.Framebuffer;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class ScreenShotHelper {
    /** saveScreenshot: returns the message the game shows */
    public static String func_148260_a(File gameDir, int width, int height, Framebuffer fb) {
        try {
            File dir = new File(gameDir, "screenshots");
            dir.mkdirs();
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fb.field_147616_f);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            ByteBuffer buf = BufferUtils.createByteBuffer(width * height * 4);
            GLSMFramebuffer.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            GLSMFramebuffer.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int o = ((height - 1 - y) * width + x) * 4;
                    image.setRGB(x, y, (buf.get(o) & 255) << 16 | (buf.get(o + 1) & 255) << 8 | buf.get(o + 2) & 255);
                }
            }
            String base = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
            File file = new File(dir, base + ".png");
            for (int i = 2; file.exists(); i++) file = new File(dir, base + "_" + i + ".png");
            ImageIO.write(image, "png", file);
            // Returns plain text; the game returns a translated chat component with a clickable
            // link to the file.
            return "Saved screenshot as " + file.getName();
        } catch (IOException e) {
            return "Couldn't save screenshot: " + e;
        }
    }
}
