/*
 * Runs the sample host inside Robolectric as one test. It starts a loopback HTTP server for images
 * and rewrites the remote-config and creatives templates to point at that server. It then fakes an
 * installed Play services package, launches ExampleActivity and pumps the main looper against real
 * time so background loads can finish. The library only sees the configuration through two system
 * properties, so they must be set before the activity is built.
 */
package com.common.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.common.android.InternalInterfaceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * 在 Robolectric (本机的 Android 宿主) 里启动示例宿主:
 * 远程配置与广告素材指向 example/config 下的文件, 图片由本机回环 HTTP 服务提供。
 * 运行: mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port, and the real port is read back when the base URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // example/config 下有同名图片的 (puzzle.png, racing.png) 用它, 其余用 icon.png
            File image = new File("example/config" + exchange.getRequestURI().getPath());
            // A path with no matching file falls back to the icon, so every request gets 200 with
            // image bytes: "/puzzle.png" serves its own file and "/other.png" serves icon.png.
            byte[] bytes = Files.readAllBytes((image.isFile() ? image : new File("example/config/icon.png")).toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        System.setProperty("firebase.remoteconfig.file", withBase("remote-config.json", base));
        System.setProperty("gms.ads.creatives", withBase("creatives.json", base));

        // 设备上装有 Google Play 服务
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Registers the package with the shadow package manager, so checks for Play services find
        // it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        runFor(Duration.ofSeconds(5));
        // The level-finished call is made only if the manager reports the network ready after the
        // first five seconds.
        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            activity.onLevelFinished();
        }
        runFor(Duration.ofSeconds(3));
        server.stop(0);
    }

    /**
     * Reads a template from example/config, replaces every "{base}" with the server address and
     * writes the result to a temp file that is deleted at JVM exit. It returns that file's
     * absolute path for the system property.
     */
    private static String withBase(String name, String base) throws Exception {
        String text = new String(Files.readAllBytes(new File("example/config/" + name).toPath()), StandardCharsets.UTF_8);
        File out = File.createTempFile("example-", "-" + name);
        out.deleteOnExit();
        Files.write(out.toPath(), text.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        return out.getAbsolutePath();
    }

    /** 让主线程消息与后台线程一起运行一段真实时间 */
    private static void runFor(Duration duration) throws InterruptedException {
        // Each pass runs the main-looper tasks due within the next 50 ms of looper time, then
        // sleeps 20 ms of real time so other threads progress, until the wall-clock deadline
        // passes.
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
