package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the app update server: .../Android/update/<appId>/app_release_version.ini describes
 * the release it was given ({@link #release}), and .../app.apk serves that release's package.
 */
public class UpdateHandler implements HttpHandler {

    public String versionName = "2.0";
    public String releaseDate = "20990101";
    public byte[] apk = "apk".getBytes();
    private String base = "";

    /** The address the app reaches this handler at, for the download link. */
    public UpdateHandler at(String base) {
        this.base = base;
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/app_release_version.ini")) {
            StandInCloud.send(ex, 200, "isUpdate=1\r\nversionName=" + versionName + "\r\nreleaseDate=" + releaseDate
                    + "\r\nreleaseNotes=Release " + versionName + "\r\nnewapkUrl=" + base + "/app.apk\r\n");
        } else if (path.endsWith("/app.apk")) {
            StandInCloud.send(ex, 200, "application/vnd.android.package-archive", apk);
        } else {
            StandInCloud.send(ex, 404, "");
        }
    }
}
