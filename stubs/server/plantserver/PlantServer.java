/*
 * Stand-in for the plant catalogue server, which can't be had here: a small working replacement
 * on 127.0.0.1. The app reaches it because http.proxyHost/http.proxyPort point at it, whatever
 * host the app names; it answers by path, keeps everything in memory and is seeded from
 * stubs/server/plantserver.tsv.
 */
package plantserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public class PlantServer {

    public static final String SEED = "stubs/server/plantserver.tsv";
    private static final String SUCCESS = "SUCCESS";

    /** Every request received, as path?query, for callers that want to see what was sent. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> users = new ArrayList<>();
    public final Map<Integer, String[]> plants = new LinkedHashMap<>();
    public final Map<Integer, Map<String, String>> specimens = new LinkedHashMap<>();
    public final List<Photo> photos = new ArrayList<>();
    public final List<int[]> blooms = new ArrayList<>();
    public final List<Map<String, String>> spotters = new ArrayList<>();
    public final Map<Integer, String[]> locations = new LinkedHashMap<>();
    private HttpServer server;

    public static class Photo {
        public int specimenId;
        public int plantId;
        public String name;
        public Color color;
        public byte[] bytes;
    }

    /** Starts a server on a free port of 127.0.0.1 and points this JVM's HTTP proxy at it. */
    public static PlantServer startAsProxy() throws IOException {
        PlantServer plantServer = new PlantServer();
        plantServer.seed(Files.readAllLines(Paths.get(SEED)));
        plantServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plantServer.server.createContext("/", plantServer::handle);
        plantServer.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plantServer.server.getAddress().getPort()));
        return plantServer;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void seed(List<String> lines) {
        for (String line : lines) {
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "user":
                    users.add(f[1]);
                    break;
                case "plant":
                    plants.put(Integer.parseInt(f[1]), f);
                    break;
                case "specimen":
                    specimens.put(Integer.parseInt(f[1]), map("Specimen_ID", f[1], "Plant_ID", f[2], "Lat", f[3],
                            "Lng", f[4], "Description", f[5], "Location", f[6], "UserName", f[7]));
                    break;
                case "photo":
                    Color color = new Color(Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]));
                    addPhoto(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], solidJpeg(color), color);
                    break;
                case "bloom":
                    blooms.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), Integer.parseInt(f[5])});
                    break;
                case "location":
                    locations.put(Integer.parseInt(f[1]), new String[] {f[2], f[3], f[4]});
                    break;
                default:
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> q = parseQuery(query);
        byte[] body;
        String type = "text/plain";
        synchronized (this) {
            if (path.startsWith("/photos/mini/")) {
                body = photoBytes(path.substring("/photos/mini/".length()));
                type = "image/jpeg";
            } else {
                String text = answer(path, q, exchange);
                body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
                type = path.endsWith(".html") || path.endsWith(".shtml") || path.endsWith("details.pl")
                        ? "text/html" : type;
            }
        }
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        }
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(String path, Map<String, String> q, HttpExchange exchange) throws IOException {
        switch (path) {
            case "/perl/mobile/saveuser.pl":
                users.add(q.get("Username"));
                return SUCCESS;
            case "/perl/mobile/viewplantsjson.pl":
                return plantsJson(q);
            case "/perl/mobile/colormatch.pl":
                return colorMatch(q);
            case "/perl/mobile/addplant.pl":
                if (!users.contains(q.get("UserName"))) {
                    return "Not Authorized";
                }
                int plantId = nextId(plants);
                plants.put(plantId, new String[] {"plant", "" + plantId, q.get("Genus"), q.get("Species"),
                        q.get("Cultivar"), q.get("Common_Name"), "" + bit(q.get("Edible")),
                        "" + bit(q.get("Recommended")), "" + bit(q.get("Native"))});
                return "SUCCESS _" + plantId + " _";
            case "/perl/mobile/addspecimen.pl":
                if (!users.contains(q.get("UserName"))) {
                    return "Not Authorized";
                }
                int specimenId = Integer.parseInt(q.getOrDefault("Specimen_ID", "0"));
                if (!specimens.containsKey(specimenId)) {
                    specimenId = nextId(specimens);
                }
                q.put("Specimen_ID", "" + specimenId);
                specimens.put(specimenId, q);
                return "SUCCESS _" + specimenId + " _";
            case "/perl/mobile/addphoto.pl":
                return addPhoto(exchange);
            case "/perl/mobile/viewspecimens.pl":
                return specimenLines(q);
            case "/perl/mobile/viewlocations.pl":
                StringBuilder lines = new StringBuilder();
                for (Map.Entry<Integer, String[]> location : locations.entrySet()) {
                    String owner = location.getValue()[0];
                    if (owner.isEmpty() || owner.equals(q.get("UserName"))) {
                        lines.append(location.getKey()).append('\t').append(location.getValue()[1]).append('\t')
                                .append(location.getValue()[2]).append("\r\n");
                    }
                }
                return lines.toString();
            case "/perl/mobile/addlocations.pl":
                int locationId = nextId(locations);
                locations.put(locationId, new String[] {"", q.get("Name"), q.get("Address")});
                return "SUCCESS _" + locationId + " _";
            case "/perl/mobile/saveplantspotter.pl":
            case "/perl/mobile/addbloomchart.pl":
                int id = Integer.parseInt(q.getOrDefault("Plant_ID", "0"));
                if (!plants.containsKey(id)) {
                    return "Unknown plant " + id;
                }
                if (path.endsWith("addbloomchart.pl")) {
                    blooms.add(new int[] {id, Integer.parseInt(q.get("Begin_Day")), Integer.parseInt(q.get("Begin_Month")),
                            Integer.parseInt(q.get("End_Day")), Integer.parseInt(q.get("End_Month"))});
                } else {
                    spotters.add(q);
                }
                return SUCCESS;
            case "/staticcolors.shtml":
                TreeSet<String> buckets = new TreeSet<>();
                for (Photo photo : photos) {
                    if (photo.color != null) {
                        buckets.add(photo.color.getGreen() / 10 + "\t" + photo.color.getRed() / 10 + "\t"
                                + photo.color.getBlue() / 10);
                    }
                }
                return String.join("\n", buckets) + "\n";
            case "/perl/viewplantdetails.pl":
                String[] plant = plants.get(Integer.parseInt(q.getOrDefault("plant_ID", "0")));
                if (plant == null) {
                    return null;
                }
                long count = specimens.values().stream().filter(s -> plant[1].equals(s.get("Plant_ID"))).count();
                return "<html><body><h1>" + plant[2] + " " + plant[3] + " " + plant[4] + "</h1><p>" + plant[5]
                        + "</p><p>Specimens: " + count + "</p></body></html>";
            case "/mobilehelp.shtml":
                return "<html><body><h1>Help</h1><p>GPS a Plant records a plant where you stand: choose the plant,"
                        + " name the place, take a photo and save. Plant Search finds plants by name, features,"
                        + " bloom date and colour.</p></body></html>";
            default:
                return null;
        }
    }

    private String plantsJson(Map<String, String> q) {
        StringBuilder json = new StringBuilder("{\"plants\":[");
        String name = q.getOrDefault("Combined_Name", "").toLowerCase();
        String plantId = q.get("Plant_ID");
        for (String[] p : plants.values()) {
            boolean match;
            if (plantId != null) {
                match = p[1].equals(plantId);
            } else {
                match = (p[2] + " " + p[3] + "\n" + p[4] + "\n" + p[5]).toLowerCase().contains(name)
                        && (!q.containsKey("Edible") || p[6].equals("1"))
                        && (!q.containsKey("Recommended") || p[7].equals("1"))
                        && (!q.containsKey("Native") || p[8].equals("1"))
                        && (!q.containsKey("Color") || hasColor(p[1], q.get("Color").split("_")))
                        && (!q.containsKey("Bloom_Begin_Month") || blooms(p[1],
                                Integer.parseInt(q.get("Bloom_Begin_Month")), Integer.parseInt(q.get("Bloom_Begin_Day"))));
            }
            if (match) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",");
                json.append("{\"id\":").append(p[1]).append(",\"genus\":").append(quote(p[2]))
                        .append(",\"species\":").append(quote(p[3])).append(",\"cultivar\":").append(quote(p[4]))
                        .append(",\"common\":").append(quote(p[5])).append("}");
            }
        }
        return json.append("]}").toString();
    }

    /** A photo of the plant within 10 percent of the colour. */
    private boolean hasColor(String plantId, String[] rgb) {
        Color color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
        return photos.stream().anyMatch(photo -> String.valueOf(photo.plantId).equals(plantId)
                && distancePercent(photo.color, color) <= 10);
    }

    /** A recorded bloom period (months 1-12) of the plant covering that day. */
    private boolean blooms(String plantId, int month, int day) {
        int wanted = month * 100 + day;
        return blooms.stream().anyMatch(b -> String.valueOf(b[0]).equals(plantId)
                && b[2] * 100 + b[1] <= wanted && wanted <= b[4] * 100 + b[3]);
    }

    private String colorMatch(Map<String, String> q) {
        Color color = new Color(Integer.parseInt(q.get("Red")), Integer.parseInt(q.get("Green")),
                Integer.parseInt(q.get("Blue")));
        double accuracy = Double.parseDouble(q.get("Accuracy"));
        StringBuilder lines = new StringBuilder();
        for (Photo photo : photos) {
            String[] p = plants.get(photo.plantId);
            if (p != null && distancePercent(photo.color, color) <= accuracy) {
                lines.append(String.join("\t", "" + photo.specimenId, "mini", photo.name, p[1], p[2], p[3], p[4], p[5]))
                        .append("\n");
            }
        }
        return lines.toString();
    }

    private static double distancePercent(Color a, Color b) {
        if (a == null) {
            return Double.MAX_VALUE;
        }
        double dr = a.getRed() - b.getRed();
        double dg = a.getGreen() - b.getGreen();
        double db = a.getBlue() - b.getBlue();
        return Math.sqrt(dr * dr + dg * dg + db * db) / Math.sqrt(3 * 255 * 255) * 100;
    }

    private String specimenLines(Map<String, String> q) {
        StringBuilder lines = new StringBuilder();
        for (Map<String, String> s : specimens.values()) {
            boolean match;
            if (q.containsKey("Plant_ID")) {
                match = q.get("Plant_ID").equals(s.get("Plant_ID"));
            } else {
                double range = Double.parseDouble(q.get("Range"));
                match = Math.abs(Double.parseDouble(s.get("Lat")) - Double.parseDouble(q.get("Lat"))) <= range
                        && Math.abs(Double.parseDouble(s.get("Lng")) - Double.parseDouble(q.get("Lng"))) <= range;
            }
            if (match) {
                lines.append(String.join("\t", s.get("Specimen_ID"), s.getOrDefault("Description", ""), "", "", "", "",
                        "", s.getOrDefault("Age", ""), s.getOrDefault("Location", ""), s.getOrDefault("Planted_By", ""),
                        s.get("Lat"), s.get("Lng"), s.getOrDefault("Notes", ""), s.get("Plant_ID"))).append("\r\n");
            }
        }
        return lines.toString();
    }

    /** Multipart POST: stores the "image" part under the photo name for Specimen_ID and Plant_ID. */
    private String addPhoto(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] image = null;
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            if (name.equals("image")) {
                image = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (image == null) {
            return "No image";
        }
        addPhoto(Integer.parseInt(fields.getOrDefault("Specimen_ID", "0")), Integer.parseInt(fields.getOrDefault("Plant_ID", "0")),
                fields.getOrDefault("photo", "upload" + photos.size() + ".jpg"), image, averageColor(image));
        return SUCCESS;
    }

    private void addPhoto(int specimenId, int plantId, String name, byte[] bytes, Color color) {
        Photo photo = new Photo();
        photo.specimenId = specimenId;
        photo.plantId = plantId;
        photo.name = name;
        photo.bytes = bytes;
        photo.color = color;
        photos.add(photo);
    }

    private byte[] photoBytes(String name) {
        for (Photo photo : photos) {
            if (photo.name.equals(name)) {
                return photo.bytes;
            }
        }
        return null;
    }

    private static byte[] solidJpeg(Color color) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Color averageColor(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            long r = 0, g = 0, b = 0;
            int n = image.getWidth() * image.getHeight();
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    Color c = new Color(image.getRGB(x, y));
                    r += c.getRed();
                    g += c.getGreen();
                    b += c.getBlue();
                }
            }
            return new Color((int) (r / n), (int) (g / n), (int) (b / n));
        } catch (Exception e) {
            return null;
        }
    }

    private static int nextId(Map<Integer, ?> records) {
        return records.keySet().stream().max(Integer::compare).orElse(0) + 1;
    }

    private static int bit(String flag) {
        return "true".equals(flag) || "on".equals(flag) ? 1 : 0;
    }

    private static String quote(String text) {
        return "\"" + (text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
