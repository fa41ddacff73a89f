/*
 * Shows the app's web page in a WebView with JavaScript on, or a connection-error view instead
 * when no network is active. The check runs only when the view is built, so losing the connection
 * afterwards does not bring up the error view.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebFragment extends Fragment {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) view.findViewById(R.id.web_view);
        View connectionError = view.findViewById(R.id.connection_error);
        if (!Helpers.isNetworkAvailable(getActivity())) {
            webView.setVisibility(View.GONE);
            connectionError.setVisibility(View.VISIBLE);
        } else {
            webView.loadUrl(Constants.appUrl);
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link navigation inside this WebView rather than passing
            // it to a browser.
            webView.setWebViewClient(new WebViewClient());
        }
        return view;
    }

}
