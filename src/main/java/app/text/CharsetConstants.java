package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 常用字符集
 */
public class CharsetConstants {
  /**
   * ASCII 编码格式，所有设备均支持
   */
  public static Charset asciiCharset = StandardCharsets.US_ASCII;
}
