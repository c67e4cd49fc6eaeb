/*
 * Builds and checks codes tied to the current time in seconds modulo 10000. buildCode subtracts a
 * random prefix and the time value from one million, then joins the result with the shoot number
 * and device name by commas. verifyCode takes a 5- or 6-character code, rebuilds a four-digit
 * value from it, and accepts when that value matches the current time within 20 seconds.
 */
package app.util;

import java.security.SecureRandom;
import java.util.Random;

public class CodeUtils {

  /**
   * 验证码校验
   *
   * @param code 被解码的验证码,长度为5或6位
   * @return true 表示验证码在允许的误差范围内，是有效的
   */
  public static boolean verifyCode(String code) {
    // 生成当前时间,单位为秒
    long currTime = System.currentTimeMillis() / 1000;
    // Time value from 0 to 9999, so it wraps about every 2.8 hours.
    long d = currTime % 10000;

    int codeLength = code.length();
    int ret = 0;
    if (codeLength < 5 || codeLength > 6) {
      return false;
    }

    int[] map = { 12, 31, 24, 6, 17, 5, 18, 29, 35, 3 };

    if (codeLength == 5) {
      // The lead character gives s from 0 to 99; its tens and ones digits select two table entries
      // whose sum is subtracted from each later character.
      int s = 99 - (code.charAt(0) - 11 - 0x30);
      if (s < 0 || s > 99) {
        return false;
      }
      int x = s / 10;
      int y = s % 10;

      for (int i = 1; i < 5; ++i) {
        int t = map[x] + map[y];
        // Each recovered digit gets a weight of 10^(4 - i), so characters 1 to 4 weigh 1000, 100,
        // 10 and 1.
        ret += (int) ((code.charAt(i) - t - 0x30) * Math.pow(10, 5 - 1 - i));
      }
    } else if (codeLength == 6) {
      int s = 99 - ((code.charAt(0) - 23 - 0x30) * 10 + (code.charAt(1) - 11 - 0x30));
      if (s < 0 || s > 99) {
        return false;
      }
      int x = s / 10;
      int y = s % 10;

      for (int i = 2; i < 6; ++i) {
        int t = map[x] + map[y];
        ret += (int) ((code.charAt(i) - t - 0x30) * Math.pow(10, 6 - i - 1));
      }
    }

    // Accepts when 10000 - ret is within 20 of the current value; for example ret 9000 gives 1000,
    // so any current value from 980 to 1020 passes.
    if (Math.abs(d - (10000 - ret)) > 20) {
      return false;
    }

    return true;
  }

  // 生成验证码
  public static String buildCode(String devName, String shootNum) {

    Random random = new SecureRandom();
    // nextInt(98) gives 0 to 97, so adding 1 gives 1 to 98.
    int randNum = random.nextInt(98)+1;       // 取1到98之间的随机数

    // 生成当前时间,单位为秒
    long currTime = System.currentTimeMillis() / 1000;
    long d = currTime % 10000;

    // With randNum 5 and d 1234 this gives 51234, which the next line turns into 948766.
    int ret = randNum * 10000 + (int) d;

    ret = 1000000 - ret;
    String result = ret + "," + shootNum + "," + devName;
    return result;
  }
}
