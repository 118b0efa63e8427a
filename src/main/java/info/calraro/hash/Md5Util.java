/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters, or an empty
 * result if MD5 is unavailable.
 */
package info.calraro.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static final String md5(String code) {
        String result = "";
        try {
            //  获取 MD5 实例
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 计算指定字节数组的摘要信息
            messageDigest.update(code.getBytes());
            byte[] mdResult = messageDigest.digest();

            StringBuffer sb = new StringBuffer();
            // 循环每个字节，将计算结果转为正整数
            for (int i = 0; i < mdResult.length; i++) {
                // Masking makes a signed byte non-negative: -1 becomes 255, which prints as "ff"
                // rather than "ffffffff".
                int val = mdResult[i] & 255;
                //  将10进制转化为16进制
                String hex = Integer.toHexString(val);
                // Bytes below 16 give one hex digit, for example 10 gives "a", which is padded to
                // "0a".
                while (hex.length() < 2) {
                    // 首位补零
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
