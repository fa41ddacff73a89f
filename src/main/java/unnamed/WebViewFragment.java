/*
 * Shows a layout holding a web view and a progress view, starting with the web view hidden and the
 * progress visible. Nothing in this fragment loads a page or swaps the two views back.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class WebViewFragment extends Fragment {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.webview, container, false);
        // Kept in a field so the web view can be reached after onCreateView returns.
        webView = rootView.findViewById(R.id.information_webview);

        View progress = rootView.findViewById(R.id.progress_layout);

        webView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        return rootView;
    }
}
