// Stands in for the app-update host https://releases.example (releases/latest.json computed from the release
// files in stubs/data/releases/, and those files) and the speed-test host https://downloads.example (the probe
// releases/latest.json and a generated payload releases/LorlaTra-*.apk).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Releases {
    private static final String APK = "application/vnd.android.package-archive";

    private Releases() {}

    /** Each data/releases/NAME.json with its NAME.apk, the file name added as "file". */
    static List<Map<String, Object>> all() throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        File[] files = new File(StandIn.data(), "releases").listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".json")) continue;
            String apk = name.substring(0, name.length() - 5) + ".apk";
            if (!new File(f.getParentFile(), apk).isFile()) continue;
            Map<String, Object> m = Json.object(StandIn.json("releases/" + name));
            m.put("file", apk);
            out.add(m);
        }
        return out;
    }

    /** The release StandIn.release(code) chose, else the published one with the highest versionCode. */
    static Map<String, Object> latest() throws IOException {
        Map<String, Object> best = null;
        for (Map<String, Object> m : all()) {
            long code = Json.num(m, "versionCode", 0);
            if (StandIn.releaseChoice > 0 ? code == StandIn.releaseChoice
                    : Json.bool(m, "published") && (best == null || code > Json.num(best, "versionCode", 0))) best = m;
        }
        return best;
    }

    static Map<String, Object> manifest(Map<String, Object> m) throws Exception {
        byte[] bytes = StandIn.file("releases/" + m.get("file"));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        // A sha256 in the data file wins, so a release can advertise a hash its bytes don't have.
        return Json.map("versionCode", m.get("versionCode"), "versionName", m.get("versionName"),
                "minSdk", m.get("minSdk"), "size", (long) bytes.length, "sha256", Json.str(m, "sha256", hex.toString()),
                "url", "https://releases.example/releases/" + m.get("file"), "notes", Json.str(m, "notes", ""));
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/releases/latest.json")) {
            Map<String, Object> m = latest();
            if (m == null) StandIn.text(ex, 404, "No release");
            else StandIn.json(ex, 200, manifest(m));
            return;
        }
        for (Map<String, Object> m : all())
            if (path.equals("/releases/" + m.get("file"))) {
                StandIn.send(ex, 200, APK, StandIn.file("releases/" + m.get("file")));
                return;
            }
        StandIn.text(ex, 404, "Not found");
    }

    static void downloads(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/releases/latest.json")) { handle(ex); return; }
        if (!path.matches("/releases/[A-Za-z0-9._-]+\\.apk")) { StandIn.text(ex, 404, "Not found"); return; }
        // Generated, not stored: speedPayloadBytes of pseudo-random bytes.
        long size = Json.num(StandIn.settings(), "speedPayloadBytes", 48L << 20);
        byte[] block = new byte[64 << 10];
        new Random(path.hashCode()).nextBytes(block);
        ex.getResponseHeaders().set("Content-Type", APK);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(200, size);
        OutputStream out = ex.getResponseBody();
        for (long sent = 0; sent < size; sent += block.length) out.write(block, 0, (int) Math.min(block.length, size - sent));
    }
}
