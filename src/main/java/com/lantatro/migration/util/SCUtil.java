/*
 * Static helpers with no shared state: one loads a properties file into a new Properties object,
 * and the other renders bytes as lowercase hex text.
 */
package com.lantatro.migration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SCUtil {

    public static Properties loadPropertiesFromFile(File file) throws IOException {
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            prop.load(in);
        }
        return prop;
    }

    // 바이너리 값을 SQL 16진수 리터럴용 문자열로 변환
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // The high nibble is written first, and the 0xF mask drops sign bits, so byte -1 gives
            // "ff" and byte 0x27 gives "27".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
