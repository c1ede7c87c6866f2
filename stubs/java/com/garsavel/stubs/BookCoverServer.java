/*
 * 替身（stand-in）：课本封面搜索服务器 api4.bookstore.example 的一个小替代品（真服务器无法取得）。
 * 用 JDK 的 com.sun.net.httpserver 在 127.0.0.1 的临时端口上运行，封面取自构造时给的文件夹。
 *
 * GET /api/download/filelist2?...&keyword=<文件名>
 *   答 {"data":{"list":[{"name":"english3a.png","imageUrl":"http://api4.bookstore.example/covers/english3a.png"}, ...]}}
 *   匹配规则：封面文件名去掉扩展名后（不分大小写）包含在 keyword 里就算匹配，
 *   例如封面 english3a.png 匹配 keyword "English3A_isbn9787.jwar"。
 *   没有 keyword 时列出全部封面。按去掉扩展名的文件名（不分大小写）排序，所以一个名字是另一个的前缀时，
 *   较长（更具体）的排在后面——应用取列表里最后一个的封面。
 *   其他参数（a、fileTypeId、apkv、series、needReturnStr）不影响结果。
 * GET /covers/<文件> 答该图片的字节和 Content-Type。
 *
 * 应用不改 URL，只通过 JVM 设置到达这里：useAsHttpProxy() 设 http.proxyHost/http.proxyPort，
 * okhttp3 跟随默认的 ProxySelector，所以请求以绝对形式（GET http://api4.bookstore.example/...）到来；
 * getRequestURI().getPath() 对绝对形式和普通路径形式都给出路径。
 */
package com.garsavel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCoverServer {

    public static final String HOST = "api4.bookstore.example";

    private final File mFolder;
    private final HttpServer mServer;

    private BookCoverServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** 以 folder 里的图片为封面启动服务器 */
    public static BookCoverServer start(File folder) throws IOException {
        return new BookCoverServer(folder);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** 让本 JVM 的 http:// 请求都经由本服务器（作为代理） */
    public BookCoverServer useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    /** 停止服务器；若代理设置指向本服务器，一并清除 */
    public void stop() {
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/api/download/filelist2".equals(path)) {
                String keyword = queryParam(exchange.getRequestURI().getRawQuery(), "keyword");
                send(exchange, 200, "application/json; charset=utf-8", fileList(keyword).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/covers/") && findCover(path.substring("/covers/".length())) != null) {
                File cover = findCover(path.substring("/covers/".length()));
                String type = URLConnection.guessContentTypeFromName(cover.getName());
                send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(cover.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private String fileList(String keyword) {
        String key = keyword == null ? null : keyword.toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (File cover : covers()) {
            if (key != null && !key.contains(baseName(cover.getName()).toLowerCase(Locale.ROOT))) {
                continue;
            }
            String url = "http://" + HOST + "/covers/"
                    + URLEncoder.encode(cover.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            try {
                list.put(new JSONObject().put("name", cover.getName()).put("imageUrl", url));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return "{\"data\":{\"list\":" + list + "}}";
    }

    private List<File> covers() {
        List<File> list = new ArrayList<>();
        File[] files = mFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    list.add(f);
                }
            }
        }
        // 按不分大小写的去扩展名文件名排序：english3 在 english3a 前面
        Collections.sort(list, Comparator.comparing((File f) -> baseName(f.getName()).toLowerCase(Locale.ROOT))
                .thenComparing(File::getName));
        return list;
    }

    private File findCover(String name) {
        for (File f : covers()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    // 应用不对 keyword 做表单编码，okhttp 只做百分号编码，所以这里 '+' 保持原样
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            if (key.equals(name)) {
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
