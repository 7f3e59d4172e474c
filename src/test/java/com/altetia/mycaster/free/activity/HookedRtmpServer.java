package com.altetia.mycaster.free.activity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The local RTMP server as the services' ingest: the real nginx with libnginx-mod-rtmp on
 * 127.0.0.1 (application "live", each stream recorded as FLV), whose on_publish/on_publish_done
 * hooks tell the Google/Facebook stand-in (standin.GoogleApiServer) which stream key it receives.
 */
final class HookedRtmpServer implements AutoCloseable {
    final int port;
    final File dir;
    private Process process;

    HookedRtmpServer() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        dir = Files.createTempDirectory("ingest").toFile();
    }

    /** Starts nginx; hookBase is the stand-in's address, e.g. http://127.0.0.1:8080/ */
    void start(String hookBase) throws IOException, InterruptedException {
        String conf = "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\nmaster_process off;\ndaemon off;\n"
                + "worker_processes 1;\nerror_log " + dir + "/error.log info;\npid " + dir + "/nginx.pid;\n"
                + "events { worker_connections 64; }\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; chunk_size 4096;\n"
                + "  application live { live on; record all; record_path " + dir + "; record_unique off;\n"
                + "    on_publish " + hookBase + "standin/rtmp/on_publish;\n"
                + "    on_publish_done " + hookBase + "standin/rtmp/on_publish_done; } } }\n";
        File confFile = new File(dir, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("nginx", "-c", confFile.getAbsolutePath(), "-p", dir.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("nginx did not start");
    }

    File recording(String key) {
        return new File(dir, key + ".flv");
    }

    @Override
    public void close() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }
}
