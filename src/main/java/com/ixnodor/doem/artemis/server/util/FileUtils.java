/*
 * Moves plain text between HTTP and strings: one method streams a string to the client as a
 * downloadable UTF-8 .txt file, the other reads an upload fully into a string.
 */
package com.ixnodor.doem.artemis.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文本文件的导出（下载）与导入
 */
public class FileUtils {

    /**
     * Writes content to the response as a UTF-8 attachment named fileName + ".txt".
     */
    public static void exportTxtFild(HttpServletResponse response, String fileName, String content) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("text/plain;charset=UTF-8");
        // URLEncoder turns spaces into '+', so a name with spaces shows plus signs in the saved
        // file name.
        response.setHeader("Content-Disposition",
                "attachment;filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8) + ".txt");
        response.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
        // Commits the response, sending the headers and bytes to the client.
        response.flushBuffer();
    }

    /**
     * The uploaded file's content read as UTF-8.
     */
    public static String parseFile2String(MultipartFile file) throws IOException {
        try (InputStream in = file.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
