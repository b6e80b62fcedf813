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
}
