// Stand-in for the app's backend and image host: the Cloudinary-like image host.
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Takes signed uploads as the Cloudinary 1.8.1 client sends them (POST /v1_1/{cloud}/image/upload)
 * and serves the images at the delivery path its url().generate builds with cname set:
 * /{cloud}/image/upload/{public_id}. Seed images are solid-colour PNGs drawn on first request.
 */
public class ImageHost {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Upload fields the signature leaves out, as the client's signRequest does. */
    private static final Set<String> UNSIGNED = new HashSet<>(Arrays.asList(
            "file", "api_key", "signature", "resource_type", "cloud_name"));
    private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");

    /** A stored image; format, width and height are null/0 when ImageIO can't read it. */
    public static class Image {
        public final byte[] bytes;
        public final String format;
        public final int width, height;
        public final String preset;

        Image(byte[] bytes, String preset) {
            String f = null;
            int w = 0, h = 0;
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    reader.setInput(in);
                    f = reader.getFormatName().toLowerCase().replace("jpeg", "jpg");
                    w = reader.getWidth(0);
                    h = reader.getHeight(0);
                    reader.dispose();
                }
            } catch (IOException e) {
                f = null;
            }
            this.bytes = bytes;
            this.format = f;
            this.width = w;
            this.height = h;
            this.preset = preset;
        }

        public String contentType() {
            return format == null ? "application/octet-stream" : format.equals("jpg") ? "image/jpeg" : "image/" + format;
        }
    }

    private final String baseUrl;
    private final String secret;
    private final Map<String, Image> images = new ConcurrentHashMap<>();
    private final Map<String, Color> colours = new ConcurrentHashMap<>();

    ImageHost(String baseUrl, String secret) {
        this.baseUrl = baseUrl;
        this.secret = secret;
    }

    /** The delivery URL of an image. */
    public String url(String cloud, String publicId) {
        return baseUrl + "/" + cloud + "/image/upload/" + publicId;
    }

    /** Registers a solid-colour image (colour as "#rrggbb") and answers its URL. */
    String addColour(String cloud, String publicId, String colour) {
        colours.put(publicId, Color.decode(colour));
        return url(cloud, publicId);
    }

    /** The stored image, or null. */
    public Image get(String publicId) {
        Image image = images.get(publicId);
        if (image == null && colours.containsKey(publicId)) {
            BufferedImage drawn = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = drawn.createGraphics();
            g.setColor(colours.get(publicId));
            g.fillRect(0, 0, 400, 400);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(drawn, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            image = new Image(png.toByteArray(), null);
            images.put(publicId, image);
        }
        return image;
    }

    /**
     * Checks the signature (SHA-1 hex of the sorted "key=value&..." of the signed, non-blank
     * fields followed by the secret), stores the file (bytes, or fetched from the URL sent as
     * text) and answers the upload result.
     */
    public ObjectNode upload(String cloud, String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        byte[] file = null;
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            throw new BackendServer.ApiError(400, "Expected multipart/form-data");
        }
        byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(data, delimiter, start);
            int contentStart = indexOf(data, headerEnd, start) + headerEnd.length;
            if (next < 0 || contentStart < headerEnd.length) {
                break;
            }
            String headers = new String(data, start, contentStart - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            byte[] content = Arrays.copyOfRange(data, contentStart, next);
            String field = name.find() ? name.group(1) : "";
            if (field.equals("file") && headers.contains("filename=")) {
                file = content;
            } else {
                fields.put(field, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }

        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            if (!UNSIGNED.contains(f.getKey()) && !f.getValue().trim().isEmpty()) {
                signed.append(signed.length() == 0 ? "" : "&").append(f.getKey()).append('=').append(f.getValue());
            }
        }
        // Only the signature is checked here: the api_key field and the age of the timestamp field
        // are not looked at, unlike Cloudinary, which rejects an unknown api_key or a stale
        // timestamp.
        if (!sha1Hex(signed + secret).equals(fields.get("signature"))) {
            throw new BackendServer.ApiError(401, "Invalid Signature " + fields.get("signature")
                    + ". String to sign - '" + signed + "'.");
        }
        if (file == null && fields.containsKey("file")) {
            try (InputStream in = new URL(fields.get("file")).openStream()) {
                file = readAll(in);
            } catch (IOException e) {
                throw new BackendServer.ApiError(400, "Error in loading " + fields.get("file") + " - " + e);
            }
        }
        if (file == null) {
            throw new BackendServer.ApiError(400, "Missing required parameter - file");
        }

        String publicId = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        // Bytes that ImageIO cannot read are still stored and answered, with a null format and no
        // width or height, whereas Cloudinary refuses an image upload whose file is not a readable
        // image.
        Image image = new Image(file, fields.get("upload_preset"));
        images.put(publicId, image);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("public_id", publicId).put("version", System.currentTimeMillis() / 1000)
                .put("format", image.format).put("resource_type", "image").put("type", "upload")
                .put("bytes", file.length).put("url", url(cloud, publicId)).put("secure_url", url(cloud, publicId));
        if (image.format != null) {
            answer.put("width", image.width).put("height", image.height);
        }
        return answer;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String sha1Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
