// Replacement for Fast Android Networking (not served): a download that really runs through the
// OkHttpClient it is given, on a thread of its own, into dirPath/fileName. Progress and the result
// reach the listeners on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {

    private final DownloadBuilder builder;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private DownloadProgressListener progressListener;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (final Exception e) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e instanceof ANError ? (ANError) e : new ANError(e));
                        }
                    });
                }
            }
        }, "download " + builder.fileName).start();
    }

    private void download() throws Exception {
        OkHttpClient client = builder.client != null ? builder.client : new OkHttpClient();
        try (Response response = client.newCall(new Request.Builder().url(builder.url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new ANError("HTTP " + response.code() + " for " + builder.url);
            }
            File dir = new File(builder.dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new ANError("cannot create " + dir);
            }
            File file = new File(dir, builder.fileName);
            final long total = response.body().contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long bytes = done;
                    if (progressListener != null) {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onProgress(bytes, total);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                file.delete();
                throw e;
            }
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private OkHttpClient client;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /**
         * The tag is ignored here, while Fast Android Networking uses it to cancel requests by
         * tag.
         */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        /**
         * The priority is ignored here: each download starts its own thread at once, where Fast
         * Android Networking orders queued requests by priority.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
