/*
 * Builds a random four-character image captcha. It draws the characters in random dark colours
 * over six random interference lines on a white 100x36 canvas. It returns the PNG as a base64 data
 * URL together with the code text.
 */
package kd.bos.base.param.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 图形验证码生成工具
 */
public class CaptchaGeneratorUtils {

    /** 验证码字符，去掉了易混淆的 0、1、I、O */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final int LENGTH = 4;

    private static final int WIDTH = 100;

    private static final int HEIGHT = 36;

    /**
     * A single SecureRandom instance is shared by every call to generate characters, positions and
     * colours.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成验证码
     *
     * @return content：PNG 图片的 data URL；verifycode：图片上的验证码
     * @throws IOException 图片编码失败
     */
    public static Map<String, Object> generatorCaptcha() throws IOException {
        StringBuilder code = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            // nextInt(CHARS.length()) gives 0..31, so each of the 32 characters is equally likely
            // at every position.
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            // 干扰线
            for (int i = 0; i < 6; i++) {
                g.setColor(randomColor());
                g.drawLine(RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT), RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            for (int i = 0; i < LENGTH; i++) {
                g.setColor(randomColor());
                // Characters sit 22 px apart starting at x=10, so the fourth starts at x=76.
                // nextInt(6) moves each baseline between 26 and 31 to jitter the characters
                // vertically.
                g.drawString(String.valueOf(code.charAt(i)), 10 + i * 22, 26 + RANDOM.nextInt(6));
            }
        } finally {
            // dispose sits in finally so the graphics context is released even if drawing throws.
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An IOException from ImageIO.write propagates to the caller, and in that case no map is
        // built.
        ImageIO.write(image, "png", out);
        Map<String, Object> map = new HashMap<>(2);
        map.put("content", "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
        map.put("verifycode", code.toString());
        return map;
    }

    private static Color randomColor() {
        // Each channel ranges from 0 to 159, so every line and character stays darker than the
        // white background.
        return new Color(RANDOM.nextInt(160), RANDOM.nextInt(160), RANDOM.nextInt(160));
    }
}
