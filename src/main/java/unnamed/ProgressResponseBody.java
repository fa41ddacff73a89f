/*
 * Wraps an OkHttp response body so every read through source() reports progress to a
 * DownloadProgressListener, along with its track. The buffered source is built lazily once and
 * then reused, so all reads pass through the counting ForwardingSource. lastPercent lives across
 * reads, so each whole percent is reported at most once and only in rising order.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private String tag = "ProgressResponseBody";
    private final ResponseBody responseBody;
    private final DownloadProgressListener listener;
    private BufferedSource bufferedSource;
    private int lastPercent;
    private Music music;

    public ProgressResponseBody(ResponseBody responseBody, DownloadProgressListener listener, Music music) {
        Log.i(tag, "constructor() " + music.id + " " + music.title);
        if(this.music != null)Log.i(tag,"constructor() music exist");
        this.responseBody = responseBody;
        this.listener = listener;
        this.music = music;
        // Starts at -1 so the first read reports, even at 0 percent.
        this.lastPercent = -1;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // End of stream returns -1. That value is not added, so the total stays equal to
                // the bytes actually received.
                totalRead += bytesRead != -1 ? bytesRead : 0;
                if (listener != null) {
                    // Example: 2,500 of 10,000 bytes gives round(25.0) = 25.
                    int percent = Math.round(totalRead * 100.0f / responseBody.contentLength());
                    if (lastPercent < percent) {
                        // 100 is reported as 99, so the byte count never signals completion.
                        // SearchFragment2 sets the finished state from its download callback
                        // instead.
                        listener.onDownloadProgress(percent == 100 ? 99 : percent, music);
                        lastPercent = percent;
                    }
                }
                return bytesRead;
            }
        };
    }
}
